/*
 * Drives SplashActivity for a signed-in user against the test backend and checks where each
 * defender_initial answer leads. Each test calls login() first and then builds the splash with
 * Robolectric, which sends the request. A success is checked through the statics in Constant and
 * the screen the splash starts. The other answers are checked through the dialog found by its
 * title and through what happens after its OK button is pressed. Utilities.API_INIT is static, so
 * a test that points it elsewhere restores it in a finally block; otherwise the tests after it
 * would call the replaced endpoint.
 */
package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.cytenia.menu.MenuActivity;


import server.ApiServer;

/** SplashActivity for a logged-in user: defender_initial and the routing on its status. */
public class SplashTest extends AppTestBase {

    @Test
    public void successStoresProfileDataAndMenuThenOpensMenu() throws Exception {
        // login() returns the backend's user object, and its id, name and user_token are the
        // expected values checked at the end.
        JSONObject user = login();
        // An older copy of the profile on the phone: the server's copy must replace it.
        Constant.setUserDetail(new JSONObject().put("content", new JSONObject(user.toString()).put("name", "Old Name")), "", app);
        // Balance and menu items are emptied first, so the asserts below can only pass if the
        // splash's own request filled them in.
        Constant.balance = "";
        Constant.menuItems = new com.cytenia.menu.MenuItems();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The request is asynchronous, so the test waits until the splash finishes before it reads
        // the started intent and the statics.
        waitUntil(splash::isFinishing);
        assertEquals(MenuActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The backend's init answer holds four menu entries, with home at index 0 and video at
        // index 3.
        assertEquals(4, Constant.menuItems.menu.size());
        assertEquals("home", Constant.menuItems.menu.get(0).menu);
        assertEquals("video", Constant.menuItems.menu.get(3).menu);
        assertEquals("10", Constant.balance);
        assertEquals(user.getString("id"), Constant.userId);
        assertEquals(user.getString("name"), Constant.userName);
        // The expected photo URL is the server base URL with its trailing /api/ swapped for
        // /media/logo.png.
        assertEquals(server.baseUrl().replace("/api/", "/media/logo.png"), Constant.photo);
        // The token stored after the call must be the user_token that login handed out, not a new
        // one.
        assertEquals(user.getString("user_token"), token());
        // After the answer is stored, admobBanner holds five entries.
        assertEquals(5, Constant.admobBanner.length());
    }

    @Test
    public void failAndUpdateAnswersShowTheirDialogs() throws Exception {
        // The first half answers the init call with a fixed fail body, and the second half answers
        // it from a separate ApiServer whose answer asks for an update.
        login();
        String initUrl = Utilities.API_INIT;
        // fixedAnswer gives a URL that always answers with this body, and it is used in place of
        // the init endpoint.
        String failing = fixedAnswer("{\"status\":\"fail\",\"message\":\"Server is under maintenance.\"}");
        // A second backend is started here, and its defender_initial answer makes the splash ask
        // for an update; it is stopped in finally.
        ApiServer newer = new ApiServer(0, 99, null);
        newer.start();
        try {
            Utilities.API_INIT = failing;
            SplashActivity failed = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Dialog dialog = dialogTitled(Constant.exceptionErrorTitle);
            assertEquals("Server is under maintenance.", text(dialog, R.id.txtMessage));
            dialog.findViewById(R.id.btnOk).performClick();
            // Pressing OK on the fail dialog closes the splash and starts no other screen.
            assertTrue(failed.isFinishing());
            assertNull(shadowOf(failed).getNextStartedActivity());

            Utilities.API_INIT = newer.baseUrl() + "defender_initial";
            SplashActivity old = Robolectric.buildActivity(SplashActivity.class).setup().get();
            dialog = dialogTitled("Update the App");
            assertEquals("Update Now", text(dialog, R.id.btnOk));
            dialog.findViewById(R.id.btnOk).performClick();
            Intent store = shadowOf(old).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // Update Now opens the app's store page through a market: ACTION_VIEW intent for the
            // package com.cytenia, then closes the splash.
            assertEquals("market://details?id=com.cytenia", store.getDataString());
            assertTrue(old.isFinishing());
        } finally {
            // Both the static endpoint and the extra server are put back even when an assert
            // fails, so later tests are not affected.
            Utilities.API_INIT = initUrl;
            newer.stop();
        }
    }

    @Test
    public void expiredSessionAndBlockedUser() throws Exception {
        // login gives a valid session, and the stale token saved next makes the init call come
        // back as an expired session.
        login();
        Constant.saveToken(app, "stale");
        SplashActivity expired = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = dialogTitled("Session");
        assertEquals("Your session has expired. Please login again.", text(dialog, R.id.txtMessage));
        dialog.findViewById(R.id.btnOk).performClick();
        // Confirming the session dialog clears the logged-in flag and removes every entry from the
        // user preferences.
        assertFalse(Constant.getLoginDetail(app));
        assertTrue(app.getSharedPreferences(Constant.UserPref, Context.MODE_PRIVATE).getAll().isEmpty());
        // The app sends a logged-out user home, where signing in happens on demand.
        assertEquals(MenuActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
        assertTrue(expired.isFinishing());

        // The server blocks blocked@example.com: a dialog and no way on.
        JSONObject reply = post("loginWithGmail", "email", "blocked@example.com", "name", "Blocked", "imei_no", "", "version_code", "1");
        // The blocked user's reply is stored as the profile and marked as logged in, so the splash
        // starts the same way as for any signed-in user.
        Constant.setUserDetail(reply, reply.getString("logo"), app);
        Constant.setLoginDetail(app, true);
        SplashActivity blocked = Robolectric.buildActivity(SplashActivity.class).setup().get();
        dialog = dialogTitled("You Are Blocked");
        assertEquals("Your account blocked@example.com has been blocked. Please contact support.", text(dialog, R.id.txtMessage));
        // No screen is started while the block dialog is showing, and none after OK either, which
        // only closes the splash.
        assertNull(shadowOf(blocked).getNextStartedActivity());
        dialog.findViewById(R.id.btnOk).performClick();
        assertTrue(blocked.isFinishing());
        assertNull(shadowOf(blocked).getNextStartedActivity());
    }

}
