/*
 * Robolectric tests of the redeem history screen. Transfers made through the server, and a fixed
 * server answer, are checked row by row for status text, header, charge kind, final amount
 * visibility and the share button. An empty history shows the empty text, and a stale token leads
 * through the Session dialog to the Gmail login. Each test waits for the list to reach its
 * expected count before reading rows through the adapter.
 */
package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.cytenia.login.GmailActivity;
import com.cytenia.redeem.RedeemHistoryActivity;

public class RedeemHistoryTest extends AppTestBase {

    /**
     * Blocks until the adapter exists and holds exactly rows items, so later row reads see the
     * loaded list rather than an earlier state.
     */
    private static RedeemHistoryActivity openHistory(int rows) {
        RedeemHistoryActivity history = Robolectric.buildActivity(RedeemHistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return history;
    }

    /**
     * Builds a new row view for the position without reusing one, so each call gives a separate
     * view.
     */
    private static View row(RedeemHistoryActivity history, int position) {
        ListView list = history.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsTransfersAndSharesRowToWhatsAppOrSaysNotFound() throws Exception {
        JSONObject user = login();
        // Transfers of 3 and then 2; with the 10 Coin welcome bonus the balance becomes 10 - 3 - 2
        // = 5, which the screen copies into Constant.balance.
        post("defenderTransferRequest", "user_id", user.getString("id"), "point", "3", "account_id", "9876543210", "user_token", token());
        post("defenderTransferRequest", "user_id", user.getString("id"), "point", "2", "account_id", "9876543210", "user_token", token());

        RedeemHistoryActivity history = openHistory(2);
        assertEquals(View.GONE, history.findViewById(R.id.txtNoItemFound).getVisibility());
        assertEquals("5", Constant.balance);
        // Row 0 is the later transfer of 2, so the list is newest first; its final amount text is
        // filled but hidden while the transfer is pending.
        View newest = row(history, 0);
        assertEquals("Your Transaction is Pending", text(newest, R.id.txtStatus));
        assertEquals("Your Request for transfer 2 Coin to\nMobile Wallet with account number 9876543210", text(newest, R.id.txtHeader));
        assertEquals("Amount 2", text(newest, R.id.txtAmount));
        assertEquals("Transaction Charges are 0 Rupees", text(newest, R.id.txtCharge));
        assertEquals("Charge Amount 0", text(newest, R.id.txtChargeAmount));
        assertEquals("Final Amount is 2 (Active Member 100%)", text(newest, R.id.txtFinalAmount));
        assertEquals(View.GONE, newest.findViewById(R.id.txtFinalAmount).getVisibility());
        assertTrue(text(newest, R.id.txtTransactionID).startsWith("Transaction ID TXN"));
        assertEquals("Amount 3", text(row(history, 1), R.id.txtAmount));

        // With no com.whatsapp package installed, tapping share opens a Not Found dialog instead
        // of sharing.
        newest.findViewById(R.id.layoutWhatsApp).performClick();
        Dialog notFound = dialogTitled("Not Found");
        assertEquals("WhatsApp Not Found In your Phone", text(notFound, R.id.txtMessage));

        // Once a package named com.whatsapp is installed, the same tap starts a chooser wrapping a
        // send intent aimed at that package. The intent's text carries the app name, transaction
        // id, amount, mobile number and wallet.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        assertEquals(View.VISIBLE, newest.findViewById(R.id.layoutWhatsApp).getVisibility());
        newest.findViewById(R.id.layoutWhatsApp).performClick();
        Intent chooser = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", send.getPackage());
        String message = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.contains("Amount: 2\nMobileNo: 9876543210\nWallet: Mobile Wallet"));
        assertTrue(message, message.startsWith("Application: " + history.getString(R.string.app_name) + "\nTransactionId: TXN"));
    }

    /**
     * One history row as JSON with fixed amount 50, charge 2, charge amount 1, final amount 49 and
     * active percentage 80; only status, wallet name and charge type vary.
     */
    private static String transfer(String status, String name, String chargeType) {
        return "{\"transaction_id\":\"T1\",\"status\":\"" + status + "\",\"name\":\"" + name + "\",\"charge\":\"2\","
                + "\"charge_type\":\"" + chargeType + "\",\"charge_amount\":\"1\",\"final_amount\":\"49\",\"request_date\":\"2024-01-02\","
                + "\"amount\":\"50\",\"point\":\"50\",\"account_id\":\"111\",\"reason\":\"Wrong number\",\"active_percentage\":\"80\"}";
    }

    @Test
    public void rowsShowEachStatusTextChargeKindAndFinalAmountRule() throws Exception {
        login();
        // The history endpoint is swapped for a fixed answer and restored in finally, so a failure
        // here does not leave the static field pointing at it for later tests.
        String saved = Utilities.API_DOMESTIC_TRANSFER_HISTORY;
        // Five rows, one per status; isWhatsApp 0 hides the share layout, and balance 77 replaces
        // Constant.balance.
        Utilities.API_DOMESTIC_TRANSFER_HISTORY = fixedAnswer("{\"status\":\"success\",\"isWhatsApp\":\"0\",\"balance\":\"77\",\"content\":["
                + transfer("Success", "Paytm", "percentage") + "," + transfer("approved", "PayPal account", "flat") + ","
                + transfer("inprogress", "Skrill", "flat") + "," + transfer("rejected", "Bank", "flat") + ","
                + transfer("failed", "Bank", "flat") + "]}");
        try {
            RedeemHistoryActivity history = openHistory(5);
            assertEquals("77", Constant.balance);
            View success = row(history, 0);
            assertEquals("Your Transaction is Successful", text(success, R.id.txtStatus));
            assertEquals("Your Request for transfer 50 Coin to\nPaytm with account number 111", text(success, R.id.txtHeader));
            // A percentage charge type reads as 2%, a flat one as 2 Rupees; the final amount is
            // shown for Success and approved and hidden for inprogress and failed.
            assertEquals("Transaction Charges are 2%", text(success, R.id.txtCharge));
            assertEquals(View.VISIBLE, success.findViewById(R.id.txtFinalAmount).getVisibility());
            assertEquals("Final Amount is 49 (Active Member 80%)", text(success, R.id.txtFinalAmount));
            assertEquals(View.GONE, success.findViewById(R.id.layoutWhatsApp).getVisibility());

            View approved = row(history, 1);
            assertEquals("Your Transaction is Approved", text(approved, R.id.txtStatus));
            // This row's name ends in ' account', and the header leaves that part out.
            assertTrue(text(approved, R.id.txtHeader).contains("PayPal with account number 111"));
            assertEquals("Transaction Charges are 2 Rupees", text(approved, R.id.txtCharge));
            assertEquals(View.VISIBLE, approved.findViewById(R.id.txtFinalAmount).getVisibility());

            View inProgress = row(history, 2);
            assertEquals("Your Transaction is inProgress", text(inProgress, R.id.txtStatus));
            assertEquals(View.GONE, inProgress.findViewById(R.id.txtFinalAmount).getVisibility());
            // A rejected row adds the reason on a second line of the status.
            assertEquals("Your Transaction is Rejected\nReject Reason: Wrong number", text(row(history, 3), R.id.txtStatus));
            assertEquals("Your Transaction is Failed", text(row(history, 4), R.id.txtStatus));
            assertEquals(View.GONE, row(history, 4).findViewById(R.id.txtFinalAmount).getVisibility());
        } finally {
            Utilities.API_DOMESTIC_TRANSFER_HISTORY = saved;
        }
    }

    @Test
    public void noTransfersGiveTheEmptyTextAndStaleTokenLeadsToGmailLogin() throws Exception {
        login();
        RedeemHistoryActivity empty = Robolectric.buildActivity(RedeemHistoryActivity.class).setup().get();
        waitUntil(() -> empty.findViewById(R.id.txtNoItemFound).getVisibility() == View.VISIBLE);

        // With the saved token overwritten, the next history request is refused and the screen
        // answers with the Session dialog.
        Constant.saveToken(app, "stale");
        RedeemHistoryActivity history = Robolectric.buildActivity(RedeemHistoryActivity.class).setup().get();
        Dialog session = dialogTitled("Session");
        assertEquals("Login Again", text(session, R.id.btnOk));
        session.findViewById(R.id.btnOk).performClick();
        assertEquals(GmailActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        assertTrue(history.isFinishing());
    }
}
