/*
 * Walks the call history screen end to end after logging in as alice. Calls are placed from the
 * dialer, answered and ended by RemoteEnd, and then checked as rows of the sectioned history list.
 * placed() and talk() step each activity through pause, resume and destroy by hand, in the order
 * the system would, so the menu is the live screen again before the list is read. rows() flattens
 * the list into strings for whole-list comparison. row() and click(View, int) act on rows as laid
 * out, as a user would. Extra history entries from earlier days are made by earlier() and added
 * straight to the core's history list.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.linphone.core.RemoteEnd;

import se.dalnetro.mymmxtc.activity.CallingActivity;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.CallLogItem;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.Core;

public class HistoryTest extends AppRun {

    private final Instrumentation host = InstrumentationRegistry.getInstrumentation();
    private MainMenuActivity menu;

    private void dial(String number) {
        click(menu, R.id.image_mainmenu_dialer);
        type(menu, R.id.edit_dialer_address, number);
        click(menu, R.id.btn_ui_dialer_call);
    }

    /** The call the user has just placed leaves the menu for the calling screen, up to the INVITE. */
    private CallingActivity placed() {
        // The INVITE count is taken before anything else, so the wait below needs a new INVITE and
        // is not satisfied by one from an earlier call.
        long invites = count("INVITE");
        // The menu is paused first because the calling screen comes in front of it.
        host.callActivityOnPause(menu);
        CallingActivity calling = next(CallingActivity.class);
        waitFor("the INVITE", () -> count("INVITE") > invites);
        return calling;
    }

    /** The far side answers the placed call and sends text, the user types, the far side hangs up. */
    private void talk(String received, String sent) {
        CallingActivity calling = placed();
        // The far side answers with audio and T.140 text only; the calling screen must then finish
        // on its own.
        RemoteEnd.answer(new RemoteEnd.Sdp().audio("PCMU/8000").text("t140/1000"));
        waitFor("the answer", calling::isFinishing);
        host.callActivityOnPause(calling);
        InCallActivity incall = next(InCallActivity.class);
        // The calling screen is destroyed only after the in-call screen is in front, following the
        // system's order of pause, next activity, destroy.
        host.callActivityOnDestroy(calling);
        RemoteEnd.rtt(received);
        type(incall, R.id.edit_incall_sent_text, sent);
        // The wait ensures the far side's text has arrived before the hang-up, so it reaches the
        // history entry.
        waitFor("the text", () -> Core.getInstance().getCurrentReceivedChat().equals(received));
        RemoteEnd.hangUp();
        waitFor("the hang-up", incall::isFinishing);
        host.callActivityOnPause(incall);
        // The menu is resumed before the in-call screen is destroyed, leaving it as the screen the
        // later steps and list reads act on.
        host.callActivityOnResume(menu);
        host.callActivityOnDestroy(incall);
        // The keep-text dialog is answered only when some text was exchanged; a call with no text
        // passes "" twice and skips it.
        if (!(received + sent).isEmpty()) {
            answer(AlertDialog.BUTTON_POSITIVE); // keep the text in the history
        }
    }

    /** A call with Bob Berg that has text, then its chat opened from the history list. */
    private void openChat(String received, String sent) {
        menu = loginAs("alice", "secret");
        dial("4670100002");
        talk(received, sent);
        click(menu, R.id.image_mainmenu_history);
        click(row(1), R.id.history_item_text_preview);
    }

    /** What each row of the history list tells: a section, or the call, its party and text preview. */
    private List<String> rows() {
        ListView list = menu.findViewById(R.id.list_sectioned_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Section rows give their divider label. Call rows give the left part's content
            // description cut at the first " at ", so the time does not enter comparisons. When
            // the preview is visible, ": " is added, then the received preview, " / " and the sent
            // preview.
            rows.add(row.findViewById(R.id.section_divider).getVisibility() == View.VISIBLE ? text(row, R.id.label_section_divider)
                    : row.findViewById(R.id.list_item_left_part).getContentDescription().toString().replaceAll(" at .*", "")
                    + (row.findViewById(R.id.history_item_text_preview).getVisibility() == View.VISIBLE
                    ? ": " + text(row, R.id.label_history_text_preview_in) + " / " + text(row, R.id.label_history_text_preview_out) : ""));
        }
        return rows;
    }

    /** The row as laid out on the screen. */
    private View row(int i) {
        // getChildAt counts only the rows laid out on screen, unlike the adapter positions used by
        // rows().
        return ((ListView) menu.findViewById(R.id.list_sectioned_list)).getChildAt(i);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void click(View row, int id) {
        View view = row.findViewById(id);
        // Fails at once if the view is hidden, so a test cannot tap something a user could not
        // reach.
        assertTrue("a user sees the view", view.isShown());
        view.performClick();
        // Idling the main looper runs the work the click posted before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call kept in the history from an earlier day. */
    private static CallLogItem earlier(int direction, String party, int days) {
        CallLogItem item = new CallLogItem(direction, party, party);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        item.setStartTime(day.getTimeInMillis());
        // A fixed 65 000 ms length, so the row's info ends with " (00:01:05)".
        item.setStopTime(item.getStartTime() + 65000);
        return item;
    }

    @Test
    public void d1_listsCallsBySectionAndANewOneInTheOpenList() {
        menu = loginAs("alice", "secret");
        List<CallLogItem> kept = Core.getInstance().getCallHistoryList();
        kept.add(earlier(CallLogItem.DIRECTION_INCOMING, "\"Dave\" <sip:0701234567@127.0.0.1>", 1));
        kept.add(earlier(CallLogItem.MISSED_CALL, "sip:carol@127.0.0.1", 30));
        dial("4670100002");
        talk("Hello Alice\nthis is Bob, call me back after five", "ok");
        RemoteEnd.incomingCall("sip:carol@127.0.0.1", new RemoteEnd.Sdp().audio("PCMU/8000")); // hangs up unanswered
        waitFor("the ringing", () -> !Core.getInstance().isCallNull());
        RemoteEnd.hangUp();
        // Four entries: the two added above, the call with Bob and the unanswered call from carol.
        waitFor("the missed call", () -> kept.size() == 4);
        click(menu, R.id.image_mainmenu_history);
        String bob = "Outgoing call to Bob Berg: Hello Alice this is Bob, call me back af... / ok...";
        // Newest first within each section. Carol's missed call today sits above the call with
        // Bob, and the 30-day-old entry falls under "Earlier". The expected preview shows the
        // received line break as a space and a cut after 40 characters, and "..." follows both
        // parts, even the short "ok".
        assertEquals(List.of("Today", "Missed call from Carol Carlsson", bob, "Yesterday", "Incoming call from Dave", "Earlier",
                "Missed call from Carol Carlsson"), rows());
        // Row 4 is Dave's call from yesterday (0 Today, 1 Carol, 2 Bob, 3 Yesterday), whose 65 s
        // length is shown as 00:01:05.
        assertTrue(text(row(4), R.id.label_history_item_info).endsWith(" (00:01:05)"));
        // Tapping the address part of Bob's row calls him back. The new call must appear at the
        // top of the list that is still open, with no preview because no text was sent.
        click(row(2), R.id.history_item_address_container);
        talk("", "");
        assertEquals(List.of("Today", "Outgoing call to Bob Berg", "Missed call from Carol Carlsson", bob), rows().subList(0, 4));
    }

    @Test
    public void d2_callsBack() {
        menu = loginAs("alice", "secret");
        dial("0701234567");
        talk("", "");
        click(menu, R.id.image_mainmenu_history);
        // Row 1 is the only call of the day; tapping its image places a new call to the same
        // number.
        click(row(1), R.id.image_history_item_image);
        CallingActivity calling = placed();
        List<String> sent = RemoteEnd.sent();
        assertTrue(sent.get(sent.size() - 1).startsWith("INVITE sip:0701234567@127.0.0.1 "));
        click(calling, R.id.btn_calling_hangup);
        host.callActivityOnDestroy(calling);
    }

    @Test
    public void d3_addsCallerToContacts() {
        menu = loginAs("alice", "secret");
        dial("0701234567");
        talk("", "");
        click(menu, R.id.image_mainmenu_history);
        click(row(1), R.id.btn_history_item_add);
        // The add form starts with the number as the name and the number at the account's domain
        // as the address.
        assertEquals("0701234567", text(menu, R.id.edit_contact_name));
        assertEquals("0701234567@127.0.0.1", text(menu, R.id.edit_contact_sipaddress));
        type(menu, R.id.edit_contact_name, "Dave Dahl");
        click(menu, R.id.btn_contact_save);
        try {
            assertEquals(List.of("Today", "Outgoing call to Dave Dahl"), rows());
            waitFor("the server to keep the contact", () -> server.getContacts("alice").stream()
                    .anyMatch(c -> c.name().equals("Dave Dahl") && c.address().equals("0701234567@127.0.0.1")));
        } finally { // the server is shared: take the contact away again
            // Cleanup first waits until no contact in the core's list has the id -8. It then
            // deletes every contact named Dave Dahl, walking a copy so deletions do not disturb
            // the loop.
            waitFor("the contact's id", () -> Core.getInstance().getContactsList().stream().noneMatch(c -> c.getId() == -8));
            for (ContactItem c : new ArrayList<>(Core.getInstance().getContactsList())) {
                if ("Dave Dahl".equals(c.getDisplayName())) {
                    Contacts.delete(c);
                }
            }
            waitFor("the server to drop it", () -> server.getContacts("alice").stream().noneMatch(c -> c.name().equals("Dave Dahl")));
        }
    }

    @Test
    public void d4_opensSavedChat() {
        openChat("Hi Alice\nhow are you?", "fine");
        assertEquals("Hi Alice\nhow are you?", text(menu, R.id.edit_saved_chat_incoming_text));
        assertEquals("fine", text(menu, R.id.edit_saved_chat_outgoing_text));
        menu.onBackPressed();
        assertTrue(menu.findViewById(R.id.list_sectioned_list).isShown());
    }

    @Test
    public void d5_savesChatToFile() throws Exception {
        openChat("Pay $5 to C:\\bank\n", "ok");
        click(menu, R.id.btn_saved_chat_save);
        answer(AlertDialog.BUTTON_POSITIVE);
        File[] files = menu.getExternalFilesDir(null).listFiles();
        // Exactly one file is expected, so the app's external files directory must hold nothing
        // else before the save.
        assertEquals(1, files.length);
        String saved = Files.readString(files[0].toPath());
        assertTrue(saved, saved.startsWith("Conversation with 4670100002@127.0.0.1\nStarted: "));
        // The "$" and the backslash must be written verbatim, and the received text keeps its own
        // trailing newline before the blank lines that precede "Sent:".
        assertTrue(saved, saved.endsWith("\n\nReceived:\nPay $5 to C:\\bank\n\n\nSent:\nok\n"));
        assertTrue("back on the list", menu.findViewById(R.id.list_sectioned_list).isShown());
    }

    @Test
    public void d6_deletesChatText() {
        openChat("Hi\n", "ok");
        click(menu, R.id.btn_saved_chat_delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Deleting the chat text removes the row's preview but keeps the call itself.
        assertEquals(List.of("Today", "Outgoing call to Bob Berg"), rows());
    }
}
