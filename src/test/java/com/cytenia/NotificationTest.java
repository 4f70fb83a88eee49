/*
 * Robolectric tests of the notification list. Events created through the server for the signed-in
 * user appear newest first, and another user's events stay out. Reopening the screen starts no
 * extra request threads. A user with no events gets the empty text and no adapter.
 */
package com.cytenia;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.cytenia.notification.NotificationActivity;

public class NotificationTest extends AppTestBase {

    /**
     * Builds the row view afresh through the adapter, with no view to reuse, and reads its
     * notification text.
     */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txtNotification)).getText().toString();
    }

    @Test
    public void listsTheUsersOwnEventsNewestFirst() throws Exception {
        JSONObject user = login();
        post("defenderTransferRequest", "user_id", user.getString("id"), "point", "2", "account_id", "9876543210", "user_token", token());
        login(); // another user's events stay out of the list
        // The second login pointed Constant.userId at the new user, so this transfer belongs to
        // that user; the next line switches back to the first user.
        post("defenderTransferRequest", "user_id", Constant.userId, "point", "5", "account_id", "5550001", "user_token", token());
        Constant.userId = user.getString("id");

        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.faqListView);
        waitUntil(() -> list.getAdapter() != null);
        // Two rows: the first user's transfer and, below it, that user's welcome bonus.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(row(list, 0), row(list, 0).matches("Your transfer request TXN\\d+ of 2 Coin to 9876543210 is pending\\."));
        assertEquals("Welcome " + user.getString("name") + "! 10 Coin welcome bonus has been added to your wallet.", row(list, 1));
        assertEquals(View.GONE, screen.findViewById(R.id.txtNoItemFound).getVisibility());

        // The thread count is taken before the second screen opens and compared once that screen
        // has loaded its list.
        long threads = volleyThreads();
        ListView again = Robolectric.buildActivity(NotificationActivity.class).setup().get().findViewById(R.id.faqListView);
        waitUntil(() -> again.getAdapter() != null);
        assertEquals("opening the screen again adds no request threads", threads, volleyThreads());
    }

    @Test
    public void noNotificationsGiveTheEmptyText() throws Exception {
        login();
        Constant.userId = "999999";
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        View empty = screen.findViewById(R.id.txtNoItemFound);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertNull(((ListView) screen.findViewById(R.id.faqListView)).getAdapter());
    }
}
