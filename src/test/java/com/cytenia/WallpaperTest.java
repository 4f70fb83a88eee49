/*
 * Tests the wallpaper tab end to end against the shared backend: the catalog grid opens a pager at
 * the tapped index, and set, save and share each run after the rewarded-video prompt. Other tests
 * start the pager directly with a one-item list built by Gson, to cover an unreachable image and a
 * photo URL containing a space. Several tests repoint static Utilities URLs at a missing endpoint,
 * a stalled socket or a fixed reply, and always restore them in finally blocks, because those
 * fields are shared by every later test of the run.
 */
package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cytenia.menu.MenuActivity;
import com.cytenia.wallpaper.WallpaperActivity;
import com.cytenia.wallpaper.WallpaperItem;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

public class WallpaperTest extends MediaTestBase {

    /**
     * Decodes the backend's file into a Bitmap, so the assertions compare pixels with sameAs
     * rather than the bytes on disk.
     */
    private static Bitmap image(String file) throws Exception {
        try (InputStream in = new URL(media(file)).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void gridOpensPagerAtTappedIndexThenSetSaveAndShareAfterRewardedVideo() throws Exception {
        MenuActivity menu = openTab(1);
        GridView grid = menu.findViewById(R.id.gridView);
        waitUntil(() -> grid.getAdapter() != null);
        assertEquals(6, grid.getAdapter().getCount());
        // getView builds a fresh view for position 2, the third cell, so the pager must open at
        // index 2 and the wallpaper set below must be wallpaper3.png.
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.linearLayout).performClick();
        WallpaperActivity pager = follow(menu, WallpaperActivity.class);
        assertEquals(2, ((ViewPager) pager.findViewById(R.id.viewPager)).getCurrentItem());

        pager.findViewById(R.id.txtSet).performClick();
        // Each of the three actions is followed by watchVideo, which taps Watch Now on the prompt
        // that the click opens.
        watchVideo();
        waitUntil(() -> shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        assertEquals("Wallpaper set successfully.", ShadowToast.getTextOfLatestToast());
        Bitmap set = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertTrue(set.sameAs(image("wallpaper3.png")));
        // The negative check rules out the pager having set the first wallpaper, whatever the
        // tapped index.
        assertFalse(set.sameAs(image("wallpaper1.png")));

        pager.findViewById(R.id.txtSave).performClick();
        watchVideo();
        File dir = new File(Environment.getExternalStorageDirectory(), "WDWallpaper");
        // Waits until WDWallpaper holds exactly one file; a second save in the same run would
        // break the length check.
        waitUntil(() -> dir.list() != null && dir.list().length == 1);
        assertTrue(dir.list()[0].matches("Images_\\d+\\.jpg"));
        byte[] jpeg = Files.readAllBytes(new File(dir, dir.list()[0]).toPath());
        // FF D8 is the JPEG start-of-image marker, so the saved file is real JPEG data and not
        // just named .jpg.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals("Saved the Wallpaper Successful", ShadowToast.getTextOfLatestToast());

        pager.findViewById(R.id.txtShare).performClick();
        watchVideo();
        waitUntil(() -> shadowOf(pager).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in EXTRA_INTENT; its stream is a content URI under
        // the app's provider authority rather than a file path.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.cytenia.provider", uri.getAuthority());
    }

    /** The image can't be fetched: set, save and share each say so and change nothing. */
    @Test
    public void unreachableImageMakesSetSaveAndShareReportErrors() throws Exception {
        login();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String missing = media("missing.jpg");
        // The one item points at a file that the test expects the backend not to serve, so every
        // action fails at the fetch.
        WallpaperItem item = new Gson().fromJson("{\"status\":\"success\",\"content\":[{\"id\":\"1\",\"photo\":\"" + missing + "\"}]}", WallpaperItem.class);
        Intent intent = new Intent(app, WallpaperActivity.class).putExtra("wallpaperItem", item.content).putExtra("index", 0);
        WallpaperActivity pager = Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
        int[] buttons = {R.id.txtSet, R.id.txtSave, R.id.txtShare};
        String[] errors = {"Error to set the Wallpaper", "Error to Save the Wallpaper", "Error to Share the Wallpaper"};
        // Each toast text differs, so each wait ends only when the current button's own error has
        // appeared.
        for (int i = 0; i < buttons.length; i++) {
            String error = errors[i];
            pager.findViewById(buttons[i]).performClick();
            watchVideo();
            waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        }
        // After all three failures no wallpaper is set, the save folder was never created, and no
        // share chooser was started.
        assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "WDWallpaper").exists());
        assertNull(shadowOf(pager).getNextStartedActivity());
    }

    /** The catalog endpoints fail: the wallpaper tab shows the error dialog, the others their empty label. */
    @Test
    public void menuTabsReportAFailedCatalog() throws Exception {
        // The three catalog URLs are saved first so the finally block can restore them even if an
        // assertion fails.
        String[] urls = {Utilities.API_WALLPAPER, Utilities.API_RMENU, Utilities.API_VMENU};
        Utilities.API_WALLPAPER = Utilities.API_RMENU = Utilities.API_VMENU = server.baseUrl() + "missing";
        try {
            MenuActivity menu = openTab(1);
            waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage) != null);
            TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage);
            assertEquals(Constant.exceptionErrorMessage, message.getText().toString());
            // Tabs 2 and 3 both call the missing endpoint; each shows its empty label and never
            // gets a grid adapter.
            for (int tab = 2; tab <= 3; tab++) {
                ((ViewGroup) menu.findViewById(R.id.bottomBar)).getChildAt(tab).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                View empty = menu.findViewById(R.id.txtNoItemFound);
                waitUntil(() -> empty.getVisibility() == View.VISIBLE);
                assertNull(((GridView) menu.findViewById(R.id.gridView)).getAdapter());
            }
        } finally {
            Utilities.API_WALLPAPER = urls[0];
            Utilities.API_RMENU = urls[1];
            Utilities.API_VMENU = urls[2];
        }
    }

    /** A pull reloads the grid through the one app-wide request queue: no new request threads. */
    @Test
    public void pullToRefreshReloadsTheGridWithoutNewRequestThreads() throws Exception {
        MenuActivity menu = openTab(1);
        GridView grid = menu.findViewById(R.id.gridView);
        waitUntil(() -> grid.getAdapter() != null);
        ListAdapter first = grid.getAdapter();
        // Counts the running NetworkDispatcher threads before the pull; the same count afterwards
        // shows the reload reused the existing request queue.
        long threads = volleyThreads();
        WalletTest.pullToRefresh(menu.findViewById(R.id.swipe_refresh_layout));
        // A different adapter object is the sign that the grid has reloaded, since the count stays
        // at six.
        waitUntil(() -> grid.getAdapter() != first);
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals("the pull adds no request threads", threads, volleyThreads());
    }

    /** The catalog server takes the request and never answers: the load times out to the error dialog. */
    @Test
    public void stalledCatalogTimesOutToTheErrorDialog() throws Exception {
        String url = Utilities.API_WALLPAPER;
        // The stalled socket accepts the connection and never replies, so only the request's own
        // timeout can end the load.
        Utilities.API_WALLPAPER = stalledServer();
        try {
            openTab(1);
            Dialog progress = ShadowDialog.getLatestDialog();
            // myAnimation marks the latest dialog as the loading dialog, not the error dialog.
            assertNotNull(progress.findViewById(R.id.myAnimation));
            assertTrue(progress.isShowing());
            // 600 rounds of about 70 ms give roughly 42 seconds, enough for a real network timeout
            // to expire.
            waitUntil(() -> !progress.isShowing(), 600);
            assertEquals(Constant.exceptionErrorMessage, text(ShadowDialog.getLatestDialog(), R.id.txtMessage));
        } finally {
            Utilities.API_WALLPAPER = url;
        }
    }

    /** A refresh that brings no list leaves the grid as it was, and a tap opens the tapped cell's wallpaper. */
    @Test
    @SuppressWarnings("unchecked")
    public void failedRefreshKeepsTheTappedCellsWallpaper() throws Exception {
        MenuActivity menu = openTab(1);
        GridView grid = menu.findViewById(R.id.gridView);
        waitUntil(() -> grid.getAdapter() != null);
        String url = Utilities.API_WALLPAPER;
        // A status of fail carries no list, so the refresh shows the empty label but has nothing
        // to replace the grid with.
        Utilities.API_WALLPAPER = fixedAnswer("{\"status\":\"fail\",\"message\":\"No wallpapers\"}");
        try {
            WalletTest.pullToRefresh(menu.findViewById(R.id.swipe_refresh_layout));
            View empty = menu.findViewById(R.id.txtNoItemFound);
            waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        } finally {
            Utilities.API_WALLPAPER = url;
        }
        // After the failed refresh the old adapter still backs the grid, so tapping cell 2 sends
        // the full six-item list with an index whose entry is wallpaper3.png.
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.linearLayout).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        ArrayList<WallpaperItem.Content> list = (ArrayList<WallpaperItem.Content>) next.getSerializableExtra("wallpaperItem");
        assertEquals(6, list.size());
        assertEquals(media("wallpaper3.png"), list.get(next.getIntExtra("index", -1)).photo);
    }

    /** A photo URL with a space, which the pager shows encoded, downloads encoded too. */
    @Test
    public void photoUrlWithASpaceIsSetAsWallpaper() throws Exception {
        login();
        // The photo URL keeps a raw space; the pager must encode it before downloading.
        WallpaperItem item = new Gson().fromJson("{\"content\":[{\"id\":\"1\",\"photo\":\"" + media("my wallpaper.png") + "\"}]}", WallpaperItem.class);
        Intent intent = new Intent(app, WallpaperActivity.class).putExtra("wallpaperItem", item.content).putExtra("index", 0);
        WallpaperActivity pager = Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
        pager.findViewById(R.id.txtSet).performClick();
        watchVideo();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wallpaper set successfully.", ShadowToast.getTextOfLatestToast());
        // The expected bitmap is fetched through the %20 path, the encoded form that the set
        // wallpaper should match.
        assertTrue(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).sameAs(image("my%20wallpaper.png")));
    }
}
