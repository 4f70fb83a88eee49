/*
 * Robolectric tests of the redeem screen. Empty fields give toasts, and an amount above the
 * balance gets the server's failure dialog and leaves the balance alone. A valid amount lowers the
 * balance on screen and shows up as the wallet's pending withdrawal. A stale token ends on the
 * Gmail login with the login detail cleared.
 */
package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.cytenia.login.GmailActivity;
import com.cytenia.redeem.RedeemActivity;

public class RedeemTest extends AppTestBase {

    /**
     * Each call builds a new activity, so every attempt starts from a fresh form; both fields are
     * filled before the transfer button is clicked.
     */
    private RedeemActivity transfer(String mobile, String amount) {
        RedeemActivity redeem = Robolectric.buildActivity(RedeemActivity.class).setup().get();
        ((EditText) redeem.findViewById(R.id.etMobile)).setText(mobile);
        ((EditText) redeem.findViewById(R.id.etAmount)).setText(amount);
        redeem.findViewById(R.id.btnTransfer).performClick();
        return redeem;
    }

    @Test
    public void redeemChecksInputsShowsServerFailAndTransfersValidAmount() throws Exception {
        JSONObject user = login();
        Constant.balance = "10";

        transfer("", "5");
        assertEquals("Please Enter the Mobile Number", ShadowToast.getTextOfLatestToast());
        transfer("9876543210", "");
        assertEquals("Please Enter the Amount", ShadowToast.getTextOfLatestToast());

        // 50 is above the balance of 10, so the server refuses with its 1 to 10 range and the
        // balance stays 10.
        transfer("9876543210", "50");
        Dialog fail = dialogTitled("Response From Server");
        assertEquals("Please enter a whole amount between 1 and 10 Coin.", text(fail, R.id.txtMessage));
        assertEquals("10", Constant.balance);

        RedeemActivity redeem = transfer("9876543210", "4");
        // String.valueOf keeps the check from failing on a null text while no toast has been shown
        // yet.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Transfer request"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" of 4 Coin submitted."));
        // 10 - 4 = 6, shown with the rupee symbol in both the balance and the total.
        assertEquals("6", Constant.balance);
        String shown = app.getString(R.string.rupee_symbol) + " 6";
        assertEquals(shown, text(redeem, R.id.txtBalance));
        assertEquals(shown, text(redeem, R.id.txtTotal));
        JSONObject wallet = post("wallet", "user_id", user.getString("id"));
        assertEquals("4", wallet.getString("pending_withdrawal"));
    }

    @Test
    public void staleTokenGetsSessionDialogThatLeadsToGmailLogin() throws Exception {
        login();
        Constant.saveToken(app, "stale");
        RedeemActivity redeem = transfer("9876543210", "1");
        Dialog session = dialogTitled("Session");
        session.findViewById(R.id.btnOk).performClick();
        Intent next = shadowOf(redeem).getNextStartedActivity();
        assertEquals(GmailActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(redeem.isFinishing());
        assertFalse(Constant.getLoginDetail(app));
    }
}
