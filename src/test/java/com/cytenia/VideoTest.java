/*
 * Tests the video section reached from menu tab 3: the category grid, the video list, the player,
 * and a download that only starts after a rewarded video has been watched. It also covers the
 * storage permission flow on the player. The inherited helpers (openTab, follow, watchVideo,
 * media, served, unsized and the shared download and refresh checks) do the common work, so each
 * test only states what is specific to videos. Downloads are written under WDVideos in external
 * storage, named after the video with an underscore on each side.
 */
package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.cytenia.menu.MenuActivity;
import com.cytenia.video.VPlayerActivity;
import com.cytenia.video.VideoActivity;

import java.io.File;
import java.nio.file.Files;

public class VideoTest extends MediaTestBase {

    @Test
    public void menuListPlayerAndDownloadAfterRewardedVideo() throws Exception {
        // Index 3 is the video entry of the menu that the splash stores.
        MenuActivity menu = openTab(3);
        GridView menus = menu.findViewById(R.id.gridView);
        waitUntil(() -> menus.getAdapter() != null);
        assertEquals(2, menus.getAdapter().getCount());
        // Tapping the first category's image opens VideoActivity, headed with that category's
        // name, Nature.
        menus.getAdapter().getView(0, null, menus).findViewById(R.id.imageView).performClick();

        VideoActivity list = follow(menu, VideoActivity.class);
        assertEquals("Nature", ((TextView) list.findViewById(R.id.txtHeader)).getText().toString());
        GridView rows = list.findViewById(R.id.gridView);
        waitUntil(() -> rows.getAdapter() != null);
        assertEquals(2, rows.getAdapter().getCount());
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.linearLayout).performClick();

        VPlayerActivity player = follow(list, VPlayerActivity.class);
        // The player is given the first row's file, video1.mp4, from the test server's media path.
        assertEquals(media("video1.mp4"), shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
        player.findViewById(R.id.txtDownload).performClick();
        // The download only goes ahead once the rewarded video has been watched.
        watchVideo();
        // The saved name wraps the video's title, Sunrise, in underscores.
        File file = new File(Environment.getExternalStorageDirectory(), "WDVideos/_Sunrise_.mp4");
        byte[] served = served("video1.mp4");
        // The test waits until the file reaches the served length and then compares bytes, so a
        // partly written file cannot pass.
        waitUntil(() -> file.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }

    /** A signed-in user, with storage granted, taps download on the player and watches the ad. */
    private void download(String url, String name) throws Exception {
        login();
        // Storage is granted up front, so download skips the permission request that the last test
        // answers by hand.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, VPlayerActivity.class).putExtra("mUrl", url).putExtra("name", name);
        Robolectric.buildActivity(VPlayerActivity.class, intent).setup().get().findViewById(R.id.txtDownload).performClick();
        watchVideo();
    }

    @Test
    public void failedDownloadShowsTheErrorNotSuccess() throws Exception {
        // A path the media server does not serve makes the download fail, and the shared check
        // expects the error rather than the success message.
        download(media("missing"), "Lost");
        assertDownloadFailed();
    }

    @Test
    public void downloadWithoutLengthClosesItsDialog() throws Exception {
        // unsized serves the same file without a length, and the shared check expects the success
        // message, the full file and a closed dialog.
        download(unsized("video1.mp4"), "Sunrise");
        File file = new File(Environment.getExternalStorageDirectory(), "WDVideos/_Sunrise_.mp4");
        assertUnsizedDownload("Video Successfully Download", file, "video1.mp4");
    }

    @Test
    public void emptyMenuRefreshKeepsTheMenus() throws Exception {
        // Passes tab 3 and the field name API_VMENU to the shared check.
        emptyRefreshKeepsMenus(3, "API_VMENU");
    }

    /** Taps download, which asks for storage, and answers the request as the permission screen does. */
    private static void answer(VPlayerActivity player, int result) {
        player.findViewById(R.id.txtDownload).performClick();
        // The platform asks for permissions by starting an activity with REQUEST_PERMISSIONS, so
        // the request is read from the next started intent.
        Intent request = shadowOf(player).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        String[] asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        // The answer has the platform's shape for permission results: the names asked for, plus
        // one result per name.
        shadowOf(player).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /** ActivityManagePermission on the player's download: denied, denied for good, then granted. */
    @Test
    public void storageDenialDoesNothingDenialForGoodOpensSettingsGrantShowsPrompt() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        Intent intent = new Intent(app, VPlayerActivity.class).putExtra("mUrl", media("video1.mp4")).putExtra("name", "Sunrise");
        VPlayerActivity player = Robolectric.buildActivity(VPlayerActivity.class, intent).setup().get();

        // When a rationale can be shown, a denial is treated as a plain no: nothing starts and no
        // dialog opens.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        answer(player, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(player).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, false);
        // Without a rationale, a denial counts as permanent, and the app's details page in
        // Settings is opened for package com.cytenia.
        answer(player, PackageManager.PERMISSION_DENIED);
        Intent settings = shadowOf(player).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.cytenia", settings.getDataString());
        assertNull(ShadowDialog.getLatestDialog());

        // Once storage is granted, the player shows the watch-video prompt instead of downloading
        // straight away.
        answer(player, PackageManager.PERMISSION_GRANTED);
        assertNull(shadowOf(player).getNextStartedActivity());
        TextView prompt = ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage);
        assertEquals("Please watch this video tho download this video status", prompt.getText().toString());
    }
}
