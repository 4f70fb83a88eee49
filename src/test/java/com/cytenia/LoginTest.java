/*
 * Exercises GmailActivity's login. chooseAccount taps the login button, checks that the platform
 * account chooser was asked for Google accounts, and feeds the chosen name back as the activity
 * result. A non-empty email leads to loginWithGmail, stored login details and SplashActivity in a
 * fresh task. An empty one leaves the screen open with the server's message in a dialog and
 * nothing stored.
 */
package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.cytenia.login.GmailActivity;

/** GmailActivity: the account chooser, loginWithGmail and what it stores. */
public class LoginTest extends AppTestBase {

    @Test
    public void chosenAccountLogsInAndOpensSplash() throws Exception {
        GmailActivity gmail = Robolectric.buildActivity(GmailActivity.class).setup().get();
        // System.nanoTime makes the address unique, so every run signs up a new user.
        String email = "gmail" + System.nanoTime() + "@example.com";
        chooseAccount(gmail, email);
        waitUntil(gmail::isFinishing);

        Intent next = shadowOf(gmail).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags checks that the splash starts a new task with the old one
        // cleared, so back cannot return to the login screen.
        assertEquals(cleared, next.getFlags() & cleared);
        assertTrue(Constant.getLoginDetail(app));
        assertEquals(email, Constant.email);
        // For a new account, the user name is the part of the email before the @.
        assertEquals(email.substring(0, email.indexOf('@')), Constant.userName);
        // The stored pin must be four characters long.
        assertEquals(4, Constant.myPin.length());
        // The stored token is the server's current one: a token-checked call accepts it.
        assertEquals("success", post("defender_initial", "user_id", Constant.userId, "email", email,
                "version_code", "1", "user_token", token()).getString("status"));
    }

    @Test
    public void emptyAccountShowsTheServerMessage() {
        GmailActivity gmail = Robolectric.buildActivity(GmailActivity.class).setup().get();
        chooseAccount(gmail, "");
        // The wait also requires the title view, so it does not stop at a showing dialog that has
        // no txtTitle.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtTitle) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Response From Server", ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Please choose a Google account to login.", ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
        assertFalse(gmail.isFinishing());
        assertFalse(Constant.getLoginDetail(app));
        assertNull(shadowOf(gmail).getNextStartedActivity());
    }

    /** Taps "Login with Gmail" and answers the platform's Google account chooser. */
    private static void chooseAccount(GmailActivity gmail, String email) {
        TextView button = gmail.findViewById(R.id.btnLogin);
        assertEquals("Login with Gmail", button.getText().toString());
        button.performClick();
        Intent chooser = shadowOf(gmail).getNextStartedActivity();
        // The expected component is taken from the platform's own chooser intent, so the test does
        // not hard-code it.
        Intent expected = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
        assertEquals(expected.getComponent(), chooser.getComponent());
        assertArrayEquals(new String[]{"com.google"}, chooser.getStringArrayExtra("allowableAccountTypes"));
        // The result carries the account name and type the chooser would return; an empty name is
        // what makes the server answer with its message.
        shadowOf(gmail).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
    }
}
