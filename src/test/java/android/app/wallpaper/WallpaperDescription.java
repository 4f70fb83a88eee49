package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * Host part: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its members,
 * so WallpaperManager cannot load on SDK 35 without it. Only what the shadow refers to.
 */
public final class WallpaperDescription {
    public SparseArray<Rect> getCropHints() {
        return new SparseArray<>();
    }
}
