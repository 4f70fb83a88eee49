/*
 * Tests SupportActivity: the ticket titles loaded into a spinner, a check on the question before
 * it is posted, the list of pending and answered tickets, and an expired session on submit. The
 * ticket list lives in the fragment inside R.id.container. The helpers reach its ListView through
 * the fragment manager and build each row with the adapter's getView so they can read its text
 * views. Every result comes back asynchronously, so each step that depends on the server first
 * waits with waitUntil.
 */
package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.cytenia.login.GmailActivity;
import com.cytenia.support.SupportActivity;

public class SupportTest extends AppTestBase {

    /**
     * Returns null while the fragment has no view yet, which lets waitUntil poll this helper until
     * the list appears.
     */
    private static ListView ticketList(SupportActivity support) {
        View fragmentView = support.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        return fragmentView == null ? null : fragmentView.findViewById(R.id.listView);
    }

    /**
     * Reads a text view inside a single row view, unlike the inherited text helper, which takes a
     * screen or dialog.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void titlesLoadEmptyQuestionWarnsAndPostedQuestionIsListedPending() throws Exception {
        JSONObject user = login();
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        Spinner spinner = support.findViewById(R.id.spinnerTitle);
        // The spinner has no adapter until the titles arrive from the server.
        waitUntil(() -> spinner.getAdapter() != null);
        assertEquals(4, spinner.getAdapter().getCount());
        assertEquals("Payment", spinner.getAdapter().getItem(0));
        assertEquals("Other", spinner.getAdapter().getItem(3));
        // With no tickets yet, the empty-list label turns visible once the history answer is
        // handled.
        waitUntil(() -> support.findViewById(R.id.txtNoItemFound).getVisibility() == View.VISIBLE);

        EditText question = support.findViewById(R.id.etQuestion);
        // A question of only spaces counts as empty and is refused with a toast; the list later
        // holds a single ticket, so nothing was posted here.
        question.setText("   ");
        support.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please Enter the Question", ShadowToast.getTextOfLatestToast());

        // Position 2 is the third of the four titles, and the backend's history below confirms it
        // was stored as Account.
        spinner.setSelection(2);
        question.setText("Where is my transfer?");
        support.findViewById(R.id.btnSubmit).performClick();
        waitUntil(() -> ticketList(support) != null && ticketList(support).getAdapter() != null);
        // The ticket number comes from the server, so the toast is matched by pattern, for example
        // Your ticket #12 has been submitted.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Your ticket #\\d+ has been submitted\\."));
        // After a successful submit the question field is emptied.
        assertEquals("", question.getText().toString());
        ListView list = ticketList(support);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Where is my transfer?", text(row, R.id.txtQuestion));
        // A pending ticket has no answer, so its answer view is GONE and its date line only
        // carries the query date.
        assertEquals(View.GONE, row.findViewById(R.id.txtAnswer).getVisibility());
        assertTrue(text(row, R.id.txtDate), text(row, R.id.txtDate).startsWith("Query Date "));
        // The history is read straight from the backend, so the chosen title is checked
        // independently of the screen.
        assertEquals("Account", post("support_history", "user_id", user.getString("id"))
                .getJSONArray("content").getJSONObject(0).getString("title"));
    }

    @Test
    public void answeredTicketShowsAnswerAndBothDates() throws Exception {
        login();
        // The static history endpoint is swapped for a fixed answer with one solved ticket, and it
        // is restored in finally.
        String saved = Utilities.API_SUPPORT_HISTORY;
        Utilities.API_SUPPORT_HISTORY = fixedAnswer("{\"status\":\"success\",\"content\":[{\"ticket_no\":\"7\","
                + "\"question\":\"Late coins?\",\"answer\":\"Credited now.\",\"status\":\"solved\",\"title\":\"Task\","
                + "\"question_date\":\"2024-01-02\",\"answer_date\":\"2024-01-03\"}]}");
        try {
            SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
            waitUntil(() -> ticketList(support) != null && ticketList(support).getAdapter() != null);
            View row = ticketList(support).getAdapter().getView(0, null, ticketList(support));
            assertEquals("Late coins?", text(row, R.id.txtQuestion));
            assertEquals(View.VISIBLE, row.findViewById(R.id.txtAnswer).getVisibility());
            assertEquals("Credited now.", text(row, R.id.txtAnswer));
            // A solved ticket joins both dates on one line: Ticket Date 2024-01-02, a newline,
            // then Solve Date 2024-01-03.
            assertEquals("Ticket Date 2024-01-02\nSolve Date 2024-01-03", text(row, R.id.txtDate));
        } finally {
            Utilities.API_SUPPORT_HISTORY = saved;
        }
    }

    @Test
    public void questionWithStaleTokenLeadsToGmailLogin() throws Exception {
        login();
        // The titles still load with the stale token, but the submit gets a session answer.
        Constant.saveToken(app, "stale");
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        waitUntil(() -> ((Spinner) support.findViewById(R.id.spinnerTitle)).getAdapter() != null);
        ((EditText) support.findViewById(R.id.etQuestion)).setText("Hello?");
        support.findViewById(R.id.btnSubmit).performClick();
        Dialog session = dialogTitled("Session");
        session.findViewById(R.id.btnOk).performClick();
        // On this screen, confirming the session dialog opens GmailActivity and closes the support
        // screen.
        assertEquals(GmailActivity.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
        assertTrue(support.isFinishing());
    }
}
