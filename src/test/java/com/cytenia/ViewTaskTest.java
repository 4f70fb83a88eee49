/*
 * Runs ViewTaskActivity on its own, opened the way TaskActivity opens it with a type and a task
 * name, and checks what it hands back. After the ad run it returns RESULT_OK, and on back it
 * returns RESULT_CANCELED; each time the type is echoed in the task extra. The static
 * isClickedOnBanner flag is checked as well. The open helper first stores the getAPI answer and
 * stops at resumed, so a test can act before any ad callback has run.
 */
package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.cytenia.task.ViewTaskActivity;

/** ViewTaskActivity's own contract with TaskActivity: the result, its extra and the banner flag. */
public class ViewTaskTest extends AppTestBase {

    @Test
    public void closedInterstitialGivesOkAndATappedBannerIsNoted() throws Exception {
        // The flag is static, so it is cleared first; otherwise an earlier test's tap could leave
        // it already true.
        ViewTaskActivity.isClickedOnBanner = false;
        ActivityController<ViewTaskActivity> controller = open("impression");
        ViewTaskActivity view = controller.get();
        assertEquals("Daily Task 1", ((TextView) view.findViewById(R.id.txtName)).getText().toString());
        // Until the interstitial is handled, the image view stays INVISIBLE.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.imageView).getVisibility());
        // The user taps the banner while the interstitial is still on its way.
        View banner = ((LinearLayout) view.findViewById(R.id.adView)).getChildAt(0);
        // Taps and then runs one main-looper task, for at most 20 rounds, stopping once the flag
        // is set or the screen finishes, so a tap lands while the interstitial is still pending.
        for (int i = 0; i < 20 && !ViewTaskActivity.isClickedOnBanner && !view.isFinishing(); i++) {
            banner.performClick();
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(ViewTaskActivity.isClickedOnBanner);
        waitUntil(view::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        assertEquals("impression", shadowOf(view).getResultIntent().getStringExtra("task"));
    }

    @Test
    public void backGivesCanceledWithTheTask() throws Exception {
        ViewTaskActivity view = open("install").get();
        // Back before any ad finishes still closes the screen and returns the type.
        view.onBackPressed();
        assertTrue(view.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
        assertEquals("install", shadowOf(view).getResultIntent().getStringExtra("task"));
    }

    /** Opens the screen as TaskActivity does, up to resumed, before any ad callback has run. */
    private ActivityController<ViewTaskActivity> open(String type) throws Exception {
        // The screen reads its settings from Constant, so the getAPI answer is stored before the
        // screen is built.
        Constant.setData(post("getAPI", "version_code", "1", "user_token", ""));
        Intent intent = new Intent(app, ViewTaskActivity.class).putExtra("type", type).putExtra("name", "Daily Task 1");
        return Robolectric.buildActivity(ViewTaskActivity.class, intent).create().start().resume();
    }
}
