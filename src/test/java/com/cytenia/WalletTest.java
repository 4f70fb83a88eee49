/*
 * Tests WalletActivity's breakdown of a user's credits and transfer requests, its reload on a pull
 * to refresh, and the session dialog for a user id the backend does not know. Credits and a
 * transfer are posted straight to the backend first, so every figure on the screen can be checked
 * against known amounts.
 */
package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.cytenia.login.GmailActivity;
import com.cytenia.wallet.WalletActivity;

public class WalletTest extends AppTestBase {

    /**
     * What a finished pull does: SwipeRefreshLayout calls its listener at the end of the spinner's
     * animation, which Robolectric never draws, so the listener the screen set is called here.
     */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // mListener is a private field of the library class, read by reflection; if it were
        // renamed, getDeclaredField would throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void walletShowsBreakdownAfterCreditsAndTransferAndReloadsOnPull() throws Exception {
        JSONObject user = login();
        String id = user.getString("id");
        // Two impressions and one click earn 3. Added to the 10 welcome points that makes 13, and
        // the 4 requested for transfer bring the total to 9.
        for (int i = 0; i < 2; i++)
            post("impression", "user_id", id, "name", "Daily Task 1", "impression_status", "1", "user_token", token());
        post("click", "user_id", id, "name", "Daily Task 1", "click_status", "1", "user_token", token());
        post("defenderTransferRequest", "user_id", id, "point", "4", "account_id", "9876543210", "user_token", token());

        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // A total ending in 9 means the wallet answer has arrived and been drawn.
        waitUntil(() -> text(wallet, R.id.txtTotal).endsWith(" 9"));
        String rupee = wallet.getString(R.string.rupee_symbol) + " ";
        assertEquals(rupee + "2", text(wallet, R.id.txtImpression));
        assertEquals(rupee + "1", text(wallet, R.id.txtInstall));
        assertEquals(rupee + "10", text(wallet, R.id.txtWelcomePoints));
        assertEquals(rupee + "3", text(wallet, R.id.txtYourPoints));
        assertEquals(rupee + "0", text(wallet, R.id.txtRefPoints));
        // The transfer of 4 appears both as bank points and as still pending.
        assertEquals(rupee + "4", text(wallet, R.id.txtBankPoints));
        assertEquals(rupee + "4", text(wallet, R.id.txtPendingPoints));
        // Loading the wallet also writes its total into Constant.balance.
        assertEquals("9", Constant.balance);

        // This extra impression is posted after the first load, so only a reload can show the
        // total of 10.
        post("impression", "user_id", id, "name", "Daily Task 1", "impression_status", "1", "user_token", token());
        long threads = volleyThreads();
        pullToRefresh(wallet.findViewById(R.id.swipe_refresh_layout));
        waitUntil(() -> text(wallet, R.id.txtTotal).equals(rupee + "10"));
        // The impression line moves from 2 to 3 with the reload.
        assertEquals(rupee + "3", text(wallet, R.id.txtImpression));
        assertEquals("the pull adds no request threads", threads, volleyThreads());
    }

    @Test
    public void unknownUserGetsSessionDialogThatLeadsToGmailLogin() throws Exception {
        login();
        // An id the backend has no record of gets the same session answer as a stale token.
        Constant.userId = "999999";
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        Dialog dialog = dialogTitled("Session");
        TextView ok = dialog.findViewById(R.id.btnOk);
        assertEquals("Login Again", ok.getText().toString());
        ok.performClick();
        Intent next = shadowOf(wallet).getNextStartedActivity();
        assertEquals(GmailActivity.class.getName(), next.getComponent().getClassName());
        // As with a stale token, the Gmail screen is opened with isTokenExpire set and the
        // logged-in flag is cleared.
        assertTrue(next.getBooleanExtra("isTokenExpire", false));
        assertTrue(wallet.isFinishing());
        assertFalse(Constant.getLoginDetail(app));
    }
}
