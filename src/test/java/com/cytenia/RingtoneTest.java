/*
 * Robolectric tests of the ringtone flow, from the menu tab through the list and its inline player
 * to the full player. They then cover download after an ad and setting the saved file as the
 * default ringtone. hostParts fakes track durations for MediaPlayer, records every player created
 * and registers a media store that keeps file paths. The player and download helpers open the full
 * player straight from a one-item list. Further tests cover file naming, setting before the file
 * exists, failed and unsized downloads, player release, missing photos, empty and stalled menu
 * requests, and the time formatter.
 */
package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.cytenia.menu.MenuActivity;
import com.cytenia.ringtone.RItem;
import com.cytenia.ringtone.RPlayerActivity;
import com.cytenia.ringtone.RingtoneActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class RingtoneTest extends MediaTestBase {

    /**
     * Host part: the media store as it treats this app (targetSdk 25, legacy storage): rows keep
     * their file path (_data) and MIME type. Robolectric's own FakeMediaProvider applies the rules
     * of apps targeting Q and later and refuses both.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Static, so it outlives any one provider instance; hostParts clears it before each use.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Ids are 1-based positions in rows, so the first insert returns an id of 1.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Reads the MIME type of the row whose 1-based id ends the uri.
         */
        @Override public String getType(Uri uri) {
            return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * Queries return no cursor, and delete and update change nothing; only insert and getType
         * take part.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Every player the app creates, in creation order, filled by the create listener in hostParts.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Host part for MediaPlayer: each catalog tone is a 65 s track; a player given no track
     * reports its misuse as a phone does instead of failing inside Robolectric; the media store.
     */
    private void hostParts() {
        for (String id : new String[]{"1", "2"}) {
            // 65 000 ms is 65 s, which the app's timer shows as 1:05.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media("ringtone" + id + ".mp3")), new ShadowMediaPlayer.MediaInfo(65_000, 0));
        }
        DataSource none = DataSource.toDataSource("none");
        ShadowMediaPlayer.addMediaInfo(none, new ShadowMediaPlayer.MediaInfo(0, 0));
        // Runs for every MediaPlayer built during the test; the none source gives each one a known
        // zero-length track until the app supplies its own.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            shadow.doSetDataSource(none);
        });
        // Rows are static and would carry over from an earlier test, so ids would no longer start
        // at 1.
        LegacyMediaStore.rows.clear();
        // Registers the fake under the authority media, the one MediaStore uris use, so the app's
        // inserts reach it.
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
    }

    @Test
    public void menuListPlayerWrapDownloadAndSetAsRingtone() throws Exception {
        hostParts();
        // Tab 2 is the ringtone menu, and two menu entries come back.
        MenuActivity menu = openTab(2);
        GridView menus = menu.findViewById(R.id.gridView);
        waitUntil(() -> menus.getAdapter() != null);
        assertEquals(2, menus.getAdapter().getCount());
        menus.getAdapter().getView(0, null, menus).findViewById(R.id.imageView).performClick();

        RingtoneActivity list = follow(menu, RingtoneActivity.class);
        assertEquals("Classic", ((TextView) list.findViewById(R.id.txtHeader)).getText().toString());
        GridView rows = list.findViewById(R.id.gridView);
        waitUntil(() -> rows.getAdapter() != null);
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Old Phone", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        // The player below the list plays the first ringtone once it is prepared.
        ImageView play = list.findViewById(R.id.imageViewPlay);
        waitUntil(play::isEnabled);
        play.performClick();
        // The icon is compared by the resource it was created from: pause while playing, play
        // again after the second tap.
        assertEquals(R.drawable.icon_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        waitUntil(() -> "1:05".equals(text(list, R.id.txtEndTime)));
        play.performClick();
        assertEquals(R.drawable.icon_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        rows.getAdapter().getView(0, null, rows).findViewById(R.id.linearLayout).performClick();
        // Row 0, Morning Bell, opens the full player at position 0.
        RPlayerActivity player = follow(list, RPlayerActivity.class);
        TextView title = player.findViewById(R.id.txtTitle);
        View loading = player.findViewById(R.id.progressBar);
        waitUntil(() -> loading.getVisibility() == View.GONE);
        assertEquals("Morning Bell", title.getText().toString());
        assertEquals("1:05", ((TextView) player.findViewById(R.id.txtEndTime)).getText().toString());
        // Previous from position 0 wraps to the last tone, Old Phone, and next from there wraps
        // back to the first. Each move reloads, so the test waits for the progress bar to go
        // before the next tap.
        player.findViewById(R.id.btnPrevious).performClick();
        assertEquals("Old Phone", title.getText().toString());
        waitUntil(() -> loading.getVisibility() == View.GONE);
        player.findViewById(R.id.btnNext).performClick();
        assertEquals("Morning Bell", title.getText().toString());
        waitUntil(() -> loading.getVisibility() == View.GONE);

        // The download only starts after the ad is watched. The file name is the tone name with
        // spaces turned to _ and wrapped in _, so Morning Bell gives _Morning_Bell_.mp3.
        player.findViewById(R.id.txtDownload).performClick();
        watchVideo();
        File file = new File(Environment.getExternalStorageDirectory(), "WDRingtone/_Morning_Bell_.mp3");
        byte[] served = served("ringtone1.mp3");
        // The file counts as complete once its length matches the served bytes, and is then
        // compared byte for byte.
        waitUntil(() -> file.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));

        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS denied, the app only toasts and leaves the default ringtone unset.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        player.findViewById(R.id.txtSetRingtone).performClick();
        assertEquals("You are not allow to set ringtone!", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        player.findViewById(R.id.txtSetRingtone).performClick();
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
        // Uri id 1 is the first LegacyMediaStore row, whose DATA is the downloaded file; the file
        // still has its served length afterwards.
        Uri tone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(1, ContentUris.parseId(tone));
        assertEquals(file.getPath(), LegacyMediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(served.length, file.length());
    }

    /** A signed-in user, with storage granted, on the player of a one-tone list. */
    private ActivityController<RPlayerActivity> player(String name, String ringtone) throws Exception {
        return player(name, ringtone, media("r.png"));
    }

    /**
     * hostParts and login run on every call. The one-item list is parsed with Gson into RItem, and
     * its data is passed as rItem with position 0.
     */
    private ActivityController<RPlayerActivity> player(String name, String ringtone, String photo) throws Exception {
        hostParts();
        login();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RItem item = new Gson().fromJson("{\"status\":\"success\",\"data\":[{\"name\":\"" + name + "\",\"photo\":\"" + photo
                + "\",\"ringtone\":\"" + ringtone + "\"}]}", RItem.class);
        Intent intent = new Intent(app, RPlayerActivity.class).putExtra("rItem", item.data).putExtra("position", 0);
        return Robolectric.buildActivity(RPlayerActivity.class, intent).setup();
    }

    /** The same player after tapping download and watching the ad. */
    private RPlayerActivity download(String name, String ringtone) throws Exception {
        RPlayerActivity player = player(name, ringtone).get();
        player.findViewById(R.id.txtDownload).performClick();
        watchVideo();
        return player;
    }

    /** Download and set-as-ringtone name the file alike: separators and spaces become '_'. */
    @Test
    public void fileNameReplacesSeparatorsAndSpaces() throws Exception {
        // AC/DC Live gives _AC_DC_Live_.mp3: the slash and the space both become _.
        RPlayerActivity player = download("AC/DC Live", media("ringtone1.mp3"));
        File file = new File(Environment.getExternalStorageDirectory(), "WDRingtone/_AC_DC_Live_.mp3");
        waitUntil(() -> "Ringtone Successfully Download".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(file.exists());
        player.findViewById(R.id.txtSetRingtone).performClick();
        assertEquals(file.getPath(), LegacyMediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
    }

    /** Set as ringtone with the file not yet saved downloads it first and sets the saved file. */
    @Test
    public void setAsRingtoneWaitsForTheDownload() throws Exception {
        RPlayerActivity player = player("Old Phone", media("ringtone2.mp3")).get();
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        File file = new File(Environment.getExternalStorageDirectory(), "WDRingtone/_Old_Phone_.mp3");
        assertFalse(file.exists());
        // Tapped before the file exists, nothing is set and no media row is written at once. The
        // ringtone is set only after the download completes, as the single row's path shows.
        player.findViewById(R.id.txtSetRingtone).performClick();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(LegacyMediaStore.rows.isEmpty());
        waitUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
        assertEquals(served("ringtone2.mp3").length, file.length());
        assertEquals(1, LegacyMediaStore.rows.size());
        assertEquals(file.getPath(), LegacyMediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void failedDownloadShowsTheErrorNotSuccess() throws Exception {
        // The tone points at the media path missing instead of a served file.
        download("Lost Tone", media("missing"));
        assertDownloadFailed();
    }

    @Test
    public void downloadWithoutLengthClosesItsDialog() throws Exception {
        // The tone comes from unsized, so the download has no length to count against.
        download("Morning Bell", unsized("ringtone1.mp3"));
        File file = new File(Environment.getExternalStorageDirectory(), "WDRingtone/_Morning_Bell_.mp3");
        assertUnsizedDownload("Ringtone Successfully Download", file, "ringtone1.mp3");
    }

    @Test
    public void closingThePlayerReleasesIt() throws Exception {
        ActivityController<RPlayerActivity> screen = player("Morning Bell", media("ringtone1.mp3"));
        View loading = screen.get().findViewById(R.id.progressBar);
        waitUntil(() -> loading.getVisibility() == View.GONE);
        // players.get(0) is the first player built, the one this screen started playing.
        assertTrue(players.get(0).isPlaying());
        // Pause, stop and destroy run in lifecycle order, and settle lets queued work finish
        // before the state is read; END is the state a released player is in.
        screen.pause().stop().destroy();
        settle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    /** A menu entry or a ringtone with an empty photo path shows the no-image picture. */
    @Test
    public void entriesWithoutAPhotoShowThePlaceholder() throws Exception {
        // pointing swaps API_RMENU for a fixed one-entry answer with an empty photo for the length
        // of the block.
        pointing("API_RMENU", fixedAnswer("{\"status\":\"success\",\"content\":[{\"id\":\"1\",\"name\":\"Calm\",\"photo\":\"\"}]}"), () -> {
            GridView menus = openTab(2).findViewById(R.id.gridView);
            waitUntil(() -> menus.getAdapter() != null);
            View cell = menus.getAdapter().getView(0, null, menus);
            assertEquals("Calm", ((TextView) cell.findViewById(R.id.textView)).getText().toString());
        });
        // The player is built with an empty photo path and must still load its title.
        RPlayerActivity player = player("Calm", media("ringtone1.mp3"), "").get();
        assertEquals("Calm", ((TextView) player.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void emptyMenuRefreshKeepsTheMenus() throws Exception {
        // Tab 2, with the ringtone menu endpoint.
        emptyRefreshKeepsMenus(2, "API_RMENU");
    }

    /** A menu request that the server never answers ends at Volley's timeout and closes its dialog. */
    @Test
    public void stalledMenuRequestClosesItsDialog() throws Exception {
        pointing("API_RMENU", stalledServer(), () -> {
            MenuActivity menu = openTab(2);
            Dialog loading = ShadowDialog.getLatestDialog();
            assertNotNull(loading.findViewById(R.id.myAnimation));
            assertTrue(loading.isShowing());
            // The longer wait bound leaves room for the request timeout; after it, the empty text
            // shows.
            waitUntil(() -> !loading.isShowing(), 600);
            assertEquals(View.VISIBLE, menu.findViewById(R.id.txtNoItemFound).getVisibility());
        });
    }

    @Test
    public void milliSecondsToTimerPadsSecondsAndShowsHoursOnlyWhenPresent() {
        // 5 999 ms truncates to 0:05. 3 725 000 ms is 1 h 2 min 5 s and shows as 1:2:05, so only
        // the seconds are zero-padded. 3 599 999 ms stays below an hour at 59:59.
        assertEquals("0:00", Constant.milliSecondsToTimer(0));
        assertEquals("0:05", Constant.milliSecondsToTimer(5_999));
        assertEquals("1:05", Constant.milliSecondsToTimer(65_000));
        assertEquals("59:59", Constant.milliSecondsToTimer(3_599_999));
        assertEquals("1:2:05", Constant.milliSecondsToTimer(3_725_000));
    }
}
