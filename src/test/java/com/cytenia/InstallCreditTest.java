/*
 * Tests how the install task gives credit. TaskActivity starts ViewTaskActivity, the user may tap
 * its banner, and a later PACKAGE_ADDED broadcast is credited only when that tap happened. The
 * static flags ViewTaskActivity.isClickedOnBanner and AppReceiver.isSuccessfulInstall are shared
 * by the screens, the receiver and the test, so the tests reset them before starting. Each outcome
 * is checked on screen and again on the server through getClickConfigs and wallet.
 */
package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cytenia.task.TaskActivity;
import com.cytenia.task.ViewTaskActivity;

public class InstallCreditTest extends AppTestBase {

    /**
     * Reads the named task's counters (successInstall, failInstall, failClick) from the server for
     * the signed-in user and current token.
     */
    private JSONObject config(String name) throws Exception {
        return post("getClickConfigs", "user_id", Constant.userId, "user_token", token(), "name", name);
    }

    /**
     * Delivers the broadcast as the platform does, to the receiver the manifest names for it
     * (Robolectric's own delivery drops the filter's data scheme).
     */
    private void packageAdded(String packageName) throws Exception {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        // Exactly one receiver must match the package: data URI. Its class is instantiated by name
        // and called directly with the same intent.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(added, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, added);
    }

    /** Start on the install task; the user taps the banner of ViewTaskActivity or not. */
    private ViewTaskActivity startInstall(TaskActivity task, boolean tapBanner) {
        // The task screen must have started an activity. It is rebuilt here from that same intent,
        // so ViewTaskActivity gets the task's extras, and its txtName must match the task's.
        task.findViewById(R.id.btnStart).performClick();
        Intent next = shadowOf(task).getNextStartedActivity();
        ViewTaskActivity view = Robolectric.buildActivity(ViewTaskActivity.class, next).setup().get();
        assertEquals(text(task, R.id.txtName), text(view, R.id.txtName));
        // Tapping the first child of adView sets isClickedOnBanner; the test waits for that flag
        // before waiting for the screen to finish.
        if (tapBanner) {
            ((ViewGroup) view.findViewById(R.id.adView)).getChildAt(0).performClick();
            waitUntil(() -> ViewTaskActivity.isClickedOnBanner);
        }
        waitUntil(view::isFinishing);
        return view;
    }

    private static void returnTo(TaskActivity task, ViewTaskActivity view) {
        // Hands ViewTaskActivity's result code and intent back to the task screen as if it had
        // returned, which triggers the reload checked afterwards.
        shadowOf(task).receiveResult(view.getIntent(), shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
    }

    @Test
    public void packageAddedAfterABannerTapIsCreditedAndOneWithoutIsNot() throws Exception {
        login();
        // These static flags are shared with the app code, so they are cleared here to keep
        // earlier runs from deciding this one's outcome.
        ViewTaskActivity.isClickedOnBanner = false;
        ViewTaskActivity.isClickedOnInterstitial = false;
        AppReceiver.isSuccessfulInstall = false;
        Intent intent = new Intent(app, TaskActivity.class).putExtra("task", "install").putExtra("name", "Daily Task 2").putExtra("canLoad", "1");
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        waitUntil(() -> text(task, R.id.txtSuccessInstall).equals("0"));

        // Without a tap: the new package is not reported.
        startInstall(task, false);
        // Counting toasts before and after the broadcast shows that, without a prior tap, it
        // produced no toast at all.
        int toasts = ShadowToast.shownToastCount();
        packageAdded("com.example.other");
        settle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(AppReceiver.isSuccessfulInstall);
        assertEquals("0", config("Daily Task 2").getString("successInstall"));

        // With a tap: reported with its package name and credited.
        ViewTaskActivity view = startInstall(task, true);
        packageAdded("com.example.game");
        waitUntil(() -> AppReceiver.isSuccessfulInstall);
        assertEquals("2 Coin credited for your install.", ShadowToast.getTextOfLatestToast());
        // Crediting clears the banner flag, so one tap pays for one install.
        assertFalse(ViewTaskActivity.isClickedOnBanner);
        assertEquals("1", config("Daily Task 2").getString("successInstall"));
        assertEquals("2", post("wallet", "user_id", Constant.userId).getString("install_credit"));
        // Constant.balance already reads 12 as part of the credit, before the task screen reloads
        // it.
        assertEquals("12", Constant.balance);

        // Back on the task screen the counters and balance are reloaded, not reported again.
        returnTo(task, view);
        waitUntil(() -> text(task, R.id.txtSuccessInstall).equals("1"));
        assertEquals(app.getString(R.string.rupee_symbol) + " 12", text(task, R.id.txtBalance));
        // failInstall stays 0: returning after a credited install does not report a failure.
        assertEquals("0", config("Daily Task 2").getString("failInstall"));
    }

    @Test
    public void aLaterInstallRunWithoutACreditIsReportedAgain() throws Exception {
        login();
        AppReceiver.isSuccessfulInstall = false;
        Intent intent = new Intent(app, TaskActivity.class).putExtra("task", "install").putExtra("name", "Daily Task 1").putExtra("canLoad", "1");
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        waitUntil(() -> text(task, R.id.txtSuccessInstall).equals("0"));
        ViewTaskActivity view = startInstall(task, true);
        packageAdded("com.example.game");
        waitUntil(() -> AppReceiver.isSuccessfulInstall);
        returnTo(task, view);
        waitUntil(() -> text(task, R.id.txtSuccessInstall).equals("1"));

        // The next run has no install behind it: it is reported as not done.
        view = startInstall(task, false);
        returnTo(task, view);
        waitUntil(() -> text(task, R.id.txtFailInstall).equals("1"));
        assertEquals("1", config("Daily Task 1").getString("failClick"));
    }
}
