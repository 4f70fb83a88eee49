/*
 * Tests the task flow across three screens: the Task grid, TaskActivity with its counter rows and
 * balance, and ViewTaskActivity, whose result TaskActivity reports to the backend. The helpers
 * open the grid or a task screen the way the app does and wait until the network has filled them
 * in. start runs one whole task: it builds the ViewTaskActivity that Start launched, waits for it
 * to finish, and hands its result code and intent back with receiveResult. The backend is also
 * called directly with post, both to set up completed or capped tasks and to read the wallet, so
 * what the screens show can be checked against server state.
 */
package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cytenia.login.GmailActivity;
import com.cytenia.task.Task;
import com.cytenia.task.TaskActivity;
import com.cytenia.task.ViewTaskActivity;

public class TaskTest extends AppTestBase {

    /**
     * The nine counters are joined as three groups of total, success and fail with no separator
     * inside a group and a space after the impression and install groups. For example, 510 200 200
     * reads as impression 5 total, 1 success, 0 fail, then install 2/0/0 and video 2/0/0. This
     * reading only holds while every count is a single digit.
     */
    private static String counters(Activity t) {
        int[] ids = {R.id.txtTotalImpression, R.id.txtSuccessImpression, R.id.txtFailImpression, R.id.txtTotalInstall,
                R.id.txtSuccessInstall, R.id.txtFailInstall, R.id.txtTotalVideo, R.id.txtSuccessVideo, R.id.txtFailVideo};
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(text(t, id)).append(id == R.id.txtFailImpression || id == R.id.txtFailInstall ? " " : "");
        return s.toString();
    }

    /**
     * Waits until the grid has an adapter and the latest dialog is no longer showing, so rows can
     * be read without a dialog over the screen.
     */
    private Task openList() {
        Task list = Robolectric.buildActivity(Task.class).setup().get();
        GridView grid = list.findViewById(R.id.gridView);
        waitUntil(() -> grid.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
        return list;
    }

    /**
     * Builds a fresh row view from the adapter on each call, so it reflects the adapter's current
     * data, such as after a reload.
     */
    private static View row(Task list, int position) {
        GridView grid = list.findViewById(R.id.gridView);
        return grid.getAdapter().getView(position, null, grid);
    }

    /** Opens the task screen as the list does: canLoad is the row's isEmpty ("0" plays the Unity ad first). */
    private TaskActivity openTask(String task, String name, String canLoad) {
        Intent intent = new Intent(app, TaskActivity.class).putExtra("task", task).putExtra("name", name).putExtra("canLoad", canLoad);
        TaskActivity t = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        // The test treats a counter that still starts with a dash as not loaded yet, so any other
        // text means the task data has arrived.
        waitUntil(() -> !text(t, R.id.txtTotalImpression).startsWith("-"));
        return t;
    }

    /** Start, then ViewTaskActivity runs to its end and its result goes back to the task screen. */
    private static void start(TaskActivity t) {
        t.findViewById(R.id.btnStart).performClick();
        // Start launches ViewTaskActivity, and the intent it started is used to build that screen
        // here.
        Intent next = shadowOf(t).getNextStartedActivity();
        assertEquals(ViewTaskActivity.class.getName(), next.getComponent().getClassName());
        ViewTaskActivity view = Robolectric.buildActivity(ViewTaskActivity.class, next).setup().get();
        waitUntil(view::isFinishing);
        // Passing the finished screen's code and intent to the task screen is what makes it report
        // the run, as the counter changes in the tests show.
        shadowOf(t).receiveResult(next, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
    }

    @Test
    public void taskListShowsRowsAndAnOpenRowReachesTaskActivity() throws Exception {
        login();
        Task list = openList();
        // The test backend lists two tasks, Daily Task 1 and Daily Task 2.
        assertEquals(2, list.<GridView>findViewById(R.id.gridView).getAdapter().getCount());
        assertEquals("Daily Task 1", ((TextView) row(list, 0).findViewById(R.id.txtName)).getText().toString());
        assertEquals("Daily Task 2", ((TextView) row(list, 1).findViewById(R.id.txtName)).getText().toString());

        // The tap may start TaskActivity only after further work, so the test waits for a started
        // intent before reading it.
        row(list, 0).performClick();
        waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), next.getComponent().getClassName());
        TaskActivity t = Robolectric.buildActivity(TaskActivity.class, next).setup().get();
        waitUntil(() -> !text(t, R.id.txtTotalImpression).startsWith("-"));
        assertEquals("Daily Task 1", text(t, R.id.txtName));
        // Opened from the first row, the install label reads Click, while the install task screen
        // opened later in this file reads Install.
        assertEquals("Click", text(t, R.id.txtInstall));
        assertEquals("500 200 200", counters(t));
    }

    @Test
    public void taskRunCreditsTheImpressionAndRedrawsCountersAndBalance() throws Exception {
        login();
        // Opens the impression screen with canLoad 1, the value the helper's comment contrasts
        // with 0, which plays the Unity ad first.
        TaskActivity t = openTask("impression", "Daily Task 1", "1");
        assertEquals("500 200 200", counters(t));
        start(t);
        // One credited impression moves the success count from 0 to 1.
        waitUntil(() -> text(t, R.id.txtSuccessImpression).equals("1"));
        assertEquals("510 200 200", counters(t));
        // The balance goes from the starting 10 to 11, and the wallet's total_credit confirms the
        // same amount on the server.
        assertEquals(app.getString(R.string.rupee_symbol) + " 11", text(t, R.id.txtBalance));
        assertEquals("11", post("wallet", "user_id", Constant.userId).getString("total_credit"));
    }

    @Test
    public void completedRowSaysSoAfterTheListReloads() throws Exception {
        login();
        Task list = openList();
        // The thread count is taken before the reload, so the check afterwards can show that
        // reloading starts no new request threads.
        long threads = volleyThreads();
        // Three impressions, one install and one video, matching Daily Task 2's totals of 3, 1 and
        // 1, mark it complete on the server. The grid has not reloaded yet, so its row is still
        // red.
        String[][] done = {{"impression", "impression_status"}, {"impression", "impression_status"},
                {"impression", "impression_status"}, {"install", "install_status"}, {"video_task", "video_status"}};
        for (String[] d : done) post(d[0], "user_id", Constant.userId, "user_token", token(), "name", "Daily Task 2", d[1], "1");
        assertEquals(ContextCompat.getColor(app, R.color.googleRed), ((ColorDrawable) row(list, 1).findViewById(R.id.view).getBackground()).getColor());

        row(list, 0).performClick();
        waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        // Returning from the task screen with RESULT_CANCELED makes the grid reload, after which
        // the second row turns green.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        waitUntil(() -> ((ColorDrawable) row(list, 1).findViewById(R.id.view).getBackground()).getColor()
                == ContextCompat.getColor(app, R.color.googleGreen));
        assertEquals("the reload adds no request threads", threads, volleyThreads());
        row(list, 1).performClick();
        // Tapping a completed row shows the app-name dialog and starts no task screen.
        assertEquals("This task is already completed", text(dialogTitled(app.getString(R.string.app_name)), R.id.txtMessage));
        assertNull(shadowOf(list).peekNextStartedActivity());
    }

    @Test
    public void expiredSessionOnListAndTaskLeadsToGmailLogin() throws Exception {
        login();
        // With the stale token, the grid's first request gets the session answer.
        Constant.saveToken(app, "stale");
        Task list = Robolectric.buildActivity(Task.class).setup().get();
        Dialog dialog = dialogTitled("Session");
        assertEquals("Your session has expired. Please login again.", text(dialog, R.id.txtMessage));
        TextView button = dialog.findViewById(R.id.btnOk);
        assertEquals("Login Again", button.getText().toString());
        button.performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(GmailActivity.class.getName(), next.getComponent().getClassName());
        // The Gmail screen learns through the isTokenExpire extra that it was opened because the
        // token expired.
        assertTrue(next.getBooleanExtra("isTokenExpire", false));
        assertFalse(Constant.getLoginDetail(app));
        assertTrue(list.isFinishing());

        // A fresh login brings back a valid token so the task screen can load, and the token is
        // made stale only afterwards so that just the run's report is rejected.
        login();
        TaskActivity t = openTask("impression", "Daily Task 1", "1");
        Constant.saveToken(app, "stale");
        start(t);
        dialog = dialogTitled("Session");
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals(GmailActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Constant.getLoginDetail(app));
        assertTrue(t.isFinishing());
    }

    /** A rewarded video that fails to load does not keep later taps waiting for it. */
    @Test
    public void aFailedVideoLoadLetsTheNextTapLoadAgain() throws Exception {
        login();
        TaskActivity video = openTask("video", "Daily Task 1", "1");
        // A single empty ad unit id makes the first load fail, and settle lets that failure be
        // handled before the real id is set.
        Constant.videoIds = new JSONArray().put("");
        video.findViewById(R.id.btnStart).performClick();
        settle();
        Constant.videoIds = new JSONArray().put("video-unit");
        video.findViewById(R.id.btnStart).performClick();
        // No toast on the second tap means it started a new load rather than treating the failed
        // one as still on its way.
        assertNull(ShadowToast.getTextOfLatestToast());
        waitUntil(() -> text(video, R.id.txtSuccessVideo).equals("1"));
    }

    @Test
    public void videoInstallAndClickResultsAreReportedToTheirEndpoints() throws Exception {
        login();
        TaskActivity video = openTask("video", "Daily Task 1", "1");
        video.findViewById(R.id.btnStart).performClick();
        // A second tap while the first load is still running only shows the wait toast and starts
        // nothing new.
        video.findViewById(R.id.btnStart).performClick();
        assertEquals("Please wait, video will load soon", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> text(video, R.id.txtSuccessVideo).equals("1"));
        // The watched video credits one, so the balance goes from 10 to 11.
        assertEquals(app.getString(R.string.rupee_symbol) + " 11", text(video, R.id.txtBalance));

        // A click result, then a cancelled impression, on the same screen.
        TaskActivity click = openTask("impression", "Daily Task 1", "0");
        click.findViewById(R.id.btnStart).performClick();
        Intent view = shadowOf(click).getNextStartedActivity();
        // A RESULT_OK whose task extra is click counts as a successful click, and it shows in the
        // install group.
        shadowOf(click).receiveResult(view, Activity.RESULT_OK, new Intent().putExtra("task", "click"));
        waitUntil(() -> text(click, R.id.txtSuccessInstall).equals("1"));
        click.findViewById(R.id.btnStart).performClick();
        view = shadowOf(click).getNextStartedActivity();
        // A cancelled impression is reported as not done, so the impression fail count becomes 1.
        shadowOf(click).receiveResult(view, Activity.RESULT_CANCELED, new Intent().putExtra("task", "impression"));
        waitUntil(() -> text(click, R.id.txtFailImpression).equals("1"));
        // 501 210 210 reads as impression 5 total with 0 success and 1 fail, install 2/1/0 from
        // the click, and video 2/1/0 from the video earlier in this test.
        assertEquals("501 210 210", counters(click));
        // 12 is the starting 10 plus the video and the click, since the failed impression adds
        // nothing.
        assertEquals("12", post("wallet", "user_id", Constant.userId).getString("total_credit"));

        // An install run that AppReceiver did not credit is reported to install as not done.
        AppReceiver.isSuccessfulInstall = false;
        // With AppReceiver's install flag cleared, the run is reported as an install that was not
        // done.
        TaskActivity install = openTask("install", "Daily Task 2", "1");
        assertEquals("Install", text(install, R.id.txtInstall));
        // Daily Task 2 has 3 impressions, 1 install and 1 video, all at zero success and fail.
        assertEquals("300 100 100", counters(install));
        start(install);
        waitUntil(() -> text(install, R.id.txtFailInstall).equals("1"));
        // The install fail count rises from 0 to 1 and the success count stays at 0.
        assertEquals("300 101 100", counters(install));
    }

    @Test
    public void serverFailMessagesShowInTheResponseDialog() throws Exception {
        login();
        // Three impressions posted straight to the backend use up Daily Task 2's impression
        // target, which the counters 330 show as total 3 and success 3.
        for (int i = 0; i < 3; i++) {
            post("impression", "user_id", Constant.userId, "user_token", token(), "name", "Daily Task 2", "impression_status", "1");
        }
        TaskActivity t = openTask("impression", "Daily Task 2", "0");
        assertEquals("330 100 100", counters(t));
        start(t);
        // One more impression run is refused by the server, and its message is shown in the
        // Response dialog.
        assertEquals("You have completed today's impression target for Daily Task 2.", text(dialogTitled("Response"), R.id.txtMessage));
        assertEquals(app.getString(R.string.rupee_symbol) + " 16", text(t, R.id.txtBalance));

        Intent intent = new Intent(app, TaskActivity.class).putExtra("task", "impression").putExtra("name", "Weekly").putExtra("canLoad", "1");
        Robolectric.buildActivity(TaskActivity.class, intent).setup();
        // A task name the server does not know gets a fail answer whose message is shown in the
        // same Response dialog.
        assertEquals("Task not found: Weekly", text(dialogTitled("Response"), R.id.txtMessage));
    }
}
