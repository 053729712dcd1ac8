/*
 * Drives the support-ticket screens against the stub API server, with an account from
 * TestEnv.registered(). The first test writes a 1000-line log, asks a question from the menu
 * dialog and reads the new ticket from the server's in-memory account. It then adds a server-side
 * message and reopens the list to see the "new" mark, opens the thread and replies in it, and
 * hands the detail screen's result back so the list shows "viewed". The second test points the app
 * at a closed port to check the retry text, then checks that a blank question is refused.
 */
package com.bramevik.supervpnfree.activity;

import static com.bramevik.supervpnfree.TestEnv.app;
import static com.bramevik.supervpnfree.TestEnv.settings;
import static com.bramevik.supervpnfree.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bramevik.supervpnfree.TestEnv;
import com.bramevik.supervpnfree.logic.CharonVpnService;
import com.ghpurefreepremiumvpn.ghbestfaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import apistub.Account;
import apistub.Ticket;
import core.vpn.common.model.TicketItem;

/** Support tickets, from a new question to a reply in its thread. */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    /**
     * Opens the question dialog from the options menu, fills its text box and presses Send,
     * returning the dialog so callers can check whether it closed.
     */
    private static Dialog openQuestion(TicketActivity activity, String text) {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.questions));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editContent)).setText(text);
        dialog.findViewById(R.id.btnSend).performClick();
        return dialog;
    }

    /**
     * Builds the adapter's view for the given position with no recycled view, and reads the text
     * of one child view.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void openTicketReplyAndSeeItViewed() throws IOException {
        Account account = TestEnv.registered();
        StringBuilder log = new StringBuilder();
        for (int i = 1; i <= 1000; i++) {
            log.append("line ").append(i).append('\n');
        }
        Files.write(Paths.get(CharonVpnService.getLogFile(app())), log.toString().getBytes());
        TicketActivity activity = Robolectric.buildActivity(TicketActivity.class).setup().get();
        waitFor(() -> activity.retryText.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.ticket_empty), activity.retryText.getText().toString());

        Dialog dialog = openQuestion(activity, "  No connection  ");
        ListView list = activity.findViewById(R.id.listTicket);
        waitFor(() -> list.getCount() == 1);
        assertTrue(!dialog.isShowing() && activity.retryText.getVisibility() == View.GONE);
        Ticket ticket = account.tickets.get(0);
        // Sent with surrounding spaces, so this checks that the content is trimmed.
        assertEquals("No connection", ticket.messages.get(0).content);
        // the log's last 250 lines go with the question
        assertEquals(log.substring(log.indexOf("line 751\n")), ticket.log);
        // A message put straight into the server's ticket, with viewed cleared, stands for an
        // unread reply; reloading the list must then mark the row as new.
        ticket.messages.add(new Ticket.Message("Try another location", false));
        ticket.viewed = false;
        activity.loadTickets();
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.ticket_mark_new), row(list, 0, R.id.textMark));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        // The thread opens for a result, with the ticket id passed as a string extra.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TicketDetailActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(String.valueOf(ticket.id), opened.intent.getStringExtra("id"));
        TicketDetailActivity detail = Robolectric.buildActivity(TicketDetailActivity.class, opened.intent).setup().get();
        ListView thread = detail.findViewById(R.id.listTicket);
        // Two messages are the question and the reply; viewed turning true shows that opening the
        // thread told the server it was read.
        waitFor(() -> thread.getCount() == 2 && ticket.viewed);

        // Empty input gives a toast and sends nothing.
        detail.findViewById(R.id.btnReply).performClick();
        assertEquals(detail.getString(R.string.error_content_empty), ShadowToast.getTextOfLatestToast());
        detail.input.setText("Thanks, it works");
        detail.findViewById(R.id.btnReply).performClick();
        waitFor(() -> thread.getCount() == 3);
        assertEquals("Thanks, it works", ((TicketItem) thread.getItemAtPosition(2)).getContent());
        // After a send the input is cleared.
        assertEquals("", detail.input.getText().toString());

        detail.finish();
        // Each activity is built on its own, so the detail's result is delivered to the list by
        // hand; on it the list refreshes the mark to "viewed".
        shadowOf(activity).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals(activity.getString(R.string.ticket_mark_viewed), row(list, 0, R.id.textMark));
    }

    @Test
    public void blankQuestionIsRefusedAndFailedListOffersRetry() throws IOException {
        Account account = TestEnv.registered();
        // No server listens on this port, so loading the list fails and the retry text appears.
        settings().setBaseUrl("http://127.0.0.1:" + TestEnv.closedPort());
        TicketActivity activity = Robolectric.buildActivity(TicketActivity.class).setup().get();
        waitFor(() -> activity.retryText.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.network_error_retry), activity.retryText.getText().toString());

        // A working server again, so a refusal below comes from the input check and not from the
        // network.
        settings().setBaseUrl(TestEnv.server().getBaseUrl());
        Dialog dialog = openQuestion(activity, " \n ");
        assertEquals(activity.getString(R.string.error_content_empty), ShadowToast.getTextOfLatestToast());
        // nothing was sent: the form stays up, not its spinner
        assertTrue(dialog.isShowing() && dialog.findViewById(R.id.dialogWrap).getVisibility() == View.VISIBLE);
        assertTrue(account.tickets.isEmpty());
    }
}
