/*
 * Exercises the messages tab against the UI server: listing, opening and marking read, deleting,
 * pull-to-refresh, and calling from a message. Tests that change messages get a freshly seeded
 * UserInterfaceServer of their own, which messagesTab points the login at and stopOwnServer stops
 * after the test, while tests that only read use the shared server. rows() turns each list row
 * into the text announced for it, and open clicks a row by its index in the list's children.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.linphone.core.RemoteEnd;
import org.robolectric.shadows.ShadowAlertDialog;

import se.dalnetro.mymmxtc.activity.CallingActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.Core;
import userinterface.UserInterface.Message;
import userinterface.UserInterfaceServer;

public class MessagesTest extends AppRun {

    /**
     * Main menu set by messagesTab and used by every helper below.
     */
    private MainMenuActivity m;
    /** A server seeded afresh for a test that changes messages (read or deleted can't be put back). */
    private UserInterfaceServer own;

    @After
    public void stopOwnServer() {
        // Only set when the test asked for a server of its own.
        if (own != null) {
            own.stop();
        }
    }

    /** Logs in as alice (to a fresh server of its own if asked) and opens the messages tab. */
    private void messagesTab(boolean ownServer) throws Exception {
        // Keeps the shared port and swaps in the own server's port only for loginAs, restoring it
        // in finally so the field points back at the shared server even if login fails.
        int shared = port;
        if (ownServer) {
            own = new UserInterfaceServer();
            port = own.start(0);
        }
        try {
            m = loginAs("alice", "secret");
        } finally {
            port = shared;
        }
        // Waits for messages in the core before opening the tab, so the rows are not read from an
        // empty list.
        waitFor("the messages", () -> !Core.getInstance().getMessages().isEmpty());
        click(m, R.id.image_mainmenu_messages);
    }

    /** The shown message rows as a user hears them, without the time. */
    private List<String> rows() {
        // Runs pending main-thread work so the list shows the adapter's current data.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = m.findViewById(R.id.list_sectioned_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i).findViewById(R.id.list_item);
            // A message row uses its content description up to the first comma, which drops the
            // time. A row whose list_item is not shown is a section divider read from its label,
            // such as "Earlier".
            rows.add(item.isShown() ? item.getContentDescription().toString().split(",")[0] : text(list.getChildAt(i)));
        }
        return rows;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.label_section_divider)).getText().toString();
    }

    private void open(int row) {
        // Called only for its idle, so the children exist before one is clicked.
        rows();
        ListView list = m.findViewById(R.id.list_sectioned_list);
        list.getChildAt(row).findViewById(R.id.messages_item_address_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Message onOwnServer(String text) {
        // Returns null when no message has that text, which i4 uses to detect a deletion.
        return own.getMessages("alice").stream().filter(x -> x.text().equals(text)).findFirst().orElse(null);
    }

    private void drag(ListView list, int action, float y) {
        // Every event uses time 0 and x 10, and only the action and y change.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void i1_listsMessagesFromTheServer() throws Exception {
        messagesTab(false);
        // Row 0 is a divider and rows 1–3 are messages, with "New" marking the unread ones.
        assertEquals(List.of("Earlier", "New video message from Bob Berg", "New text message from Bob Berg",
                "Text message from Customer service"), rows());
    }

    @Test
    public void i2_pullDownRefreshesTheList() throws Exception {
        messagesTab(true);
        open(1);
        click(m, R.id.btn_message_back);
        // The message is read on the server, but the local row must still say New until a refresh.
        waitFor("the video message read on the server", () -> onOwnServer("Video message").read());
        assertEquals("New video message from Bob Berg", rows().get(1));
        ListView list = m.findViewById(R.id.list_sectioned_list);
        List<?> before = Core.getInstance().getMessages();
        // A press at y 100 dragged to 400 in two moves and released is the pull-down that starts a
        // refresh.
        drag(list, MotionEvent.ACTION_DOWN, 100);
        drag(list, MotionEvent.ACTION_MOVE, 200);
        drag(list, MotionEvent.ACTION_MOVE, 400);
        drag(list, MotionEvent.ACTION_UP, 400);
        // A new list object from getMessages is taken as a fresh fetch, and the 2 s idle lets the
        // list redraw.
        waitFor("the messages fetched again", () -> Core.getInstance().getMessages() != before);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Video message from Bob Berg", rows().get(1));
    }

    @Test
    public void i3_opensAMessageAndMarksItRead() throws Exception {
        messagesTab(true);
        open(2);
        assertEquals("Bob Berg", text(m, R.id.label_message_from));
        assertEquals("Call me when you are back.", text(m, R.id.label_message_text));
        waitFor("the message read on the server", () -> onOwnServer("Call me when you are back.").read());
        click(m, R.id.btn_message_back);
        // Opening a message marks its row read locally as well, without a refresh.
        assertEquals("Text message from Bob Berg", rows().get(2));
    }

    @Test
    public void i4_deletesAMessageOnTheServer() throws Exception {
        messagesTab(true);
        open(2);
        click(m, R.id.btn_message_delete);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m.getString(R.string.label_message_delete_question), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the message gone from the server", () -> onOwnServer("Call me when you are back.") == null);
        // After the delete is confirmed, the row for the deleted message is gone and the rest keep
        // their order.
        assertEquals(List.of("Earlier", "New video message from Bob Berg", "Text message from Customer service"), rows());
    }

    @Test
    public void i5_playsAVideoMessageByCallingTheMediaAddress() throws Exception {
        messagesTab(true);
        open(1);
        click(m, R.id.btn_message_call);
        CallingActivity calling = next(CallingActivity.class);
        String number = onOwnServer("Video message").id();
        // The video message is played by calling the media mail user, with the message's server id
        // in the Call-Info header.
        waitFor("the INVITE", () -> RemoteEnd.sent().stream().anyMatch(s -> s.startsWith("INVITE sip:mediamail@127.0.0.1 ")
                && s.contains("Call-Info: <sip:0.0.0.0>;mn=" + number + ";purpose=mmx_media_mail")));
        click(calling, R.id.btn_calling_hangup);
    }

    @Test
    public void i6_callsTheSenderBack() throws Exception {
        messagesTab(false);
        open(3);
        assertEquals("Customer service", text(m, R.id.label_message_from));
        // Row 3 is from customer service, and its call icon must call the sender's address.
        click(m, R.id.image_message_call);
        CallingActivity calling = next(CallingActivity.class);
        waitFor("the INVITE", () -> RemoteEnd.sent().stream().anyMatch(s -> s.startsWith("INVITE sip:support@127.0.0.1 ")));
        click(calling, R.id.btn_calling_hangup);
    }
}
