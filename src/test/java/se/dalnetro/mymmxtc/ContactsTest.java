package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.linphone.core.RemoteEnd;
import org.robolectric.shadows.ShadowAlertDialog;

import se.dalnetro.mymmxtc.activity.CallingActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import userinterface.UserInterface.Contact;

public class ContactsTest extends AppRun {

    /**
     * Set by contactsTab. Every helper reads it, so contactsTab or ownContacts must run first.
     */
    private MainMenuActivity m;

    /** Logs in as alice and opens the contacts tab on its services list. */
    private void contactsTab() {
        m = loginAs("alice", "secret");
        click(m, R.id.image_mainmenu_contacts);
    }

    /** The names in the shown rows. */
    private List<String> names() {
        // Idles first, so the list reflects the latest filter or adapter change. It reads only the
        // child views, which are the rows laid out.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = m.findViewById(R.id.list_contacts_base_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.label_contacts_item_name)).getText().toString());
        }
        return names;
    }

    /** The shown row of the contact with this name. */
    private View row(String name) {
        ListView list = m.findViewById(R.id.list_contacts_base_list);
        // A name's index in names() is also its child index, because both walk the same children.
        return list.getChildAt(names().indexOf(name));
    }

    private void open(String name) {
        // Clicks the name label, which opens the contact. The call icon is a separate view, used
        // in h3.
        row(name).findViewById(R.id.label_contacts_item_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Contact onServer(String name) {
        // Returns the first contact with that name, or null when there is none; add and delete
        // poll for that null.
        return server.getContacts("alice").stream().filter(c -> c.name().equals(name)).findFirst().orElse(null);
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Adds a contact from the own contacts list through the editor, and waits for the server. */
    private void add(String name, String address) {
        click(m, R.id.btn_contacts_base_add_contcat);
        type(m, R.id.edit_contact_name, name);
        type(m, R.id.edit_contact_sipaddress, address);
        click(m, R.id.btn_contact_save);
        waitFor(name + " on the server", () -> onServer(name) != null);
    }

    /** Opens a contact, sets one field, saves, and waits for the server to hold the change. */
    private void edit(String name, int field, String value) {
        // Takes a snapshot first, then waits until the server's list no longer equals it.
        List<Contact> was = server.getContacts("alice");
        open(name);
        type(m, field, value);
        click(m, R.id.btn_contact_save);
        waitFor("the edit on the server", () -> !server.getContacts("alice").equals(was));
    }

    private void delete(String name) {
        open(name);
        click(m, R.id.btn_contact_delete);
        // Delete asks for confirmation with this text before anything reaches the server.
        assertEquals(m.getString(R.string.label_contact_delete_question), alert());
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(name + " gone from the server", () -> onServer(name) == null);
    }

    private void ownContacts() {
        contactsTab();
        click(m, R.id.image_contacts_all);
    }

    @Test
    public void h1_listsServiceAndOwnContactsApart() {
        contactsTab();
        assertEquals(List.of("Customer service", "Media mail"), names());
        click(m, R.id.image_contacts_all);
        // The services list shows first, and image_contacts_all switches to the user's own
        // contacts.
        assertEquals(List.of("Bob Berg", "Carol Carlsson"), names());
    }

    @Test
    public void h2_searchesOwnContactsByNameOrAddress() {
        ownContacts();
        // The search ignores case, so "CAR" finds "Carol Carlsson". It also matches addresses, so
        // "4670100002" finds Bob.
        type(m, R.id.edit_contacts_base_search, "CAR");
        assertEquals(List.of("Carol Carlsson"), names());
        type(m, R.id.edit_contacts_base_search, "4670100002");
        assertEquals(List.of("Bob Berg"), names());
    }

    @Test
    public void h3_callsAContactFromTheList() {
        ownContacts();
        row("Bob Berg").findViewById(R.id.image_contacts_item_call).performClick();
        CallingActivity calling = next(CallingActivity.class);
        waitFor("the INVITE", () -> RemoteEnd.sent().stream().anyMatch(s -> s.startsWith("INVITE sip:4670100002@127.0.0.1 ")));
        // Hanging up here keeps the call from outliving the test.
        click(calling, R.id.btn_calling_hangup);
    }

    @Test
    public void h4_addsAContactOnTheServer() {
        ownContacts();
        add("Dave Dahl", "dave@127.0.0.1");
        assertEquals("dave@127.0.0.1", onServer("Dave Dahl").address());
        assertEquals(List.of("Bob Berg", "Carol Carlsson", "Dave Dahl"), names());
        // The delete removes the added contact, so the next test finds the server as it was.
        delete("Dave Dahl");
    }

    @Test
    public void h4_checksNameAddressAndDuplicate() {
        ownContacts();
        List<Contact> before = server.getContacts("alice");
        click(m, R.id.btn_contacts_base_add_contcat);
        type(m, R.id.edit_contact_sipaddress, "erik@127.0.0.1");
        click(m, R.id.btn_contact_save);
        assertEquals(m.getString(R.string.label_contact_alert_displayname), alert());
        type(m, R.id.edit_contact_name, "Erik");
        type(m, R.id.edit_contact_sipaddress, "");
        click(m, R.id.btn_contact_save);
        assertEquals(m.getString(R.string.label_contact_alert_sipaddress), alert());
        type(m, R.id.edit_contact_sipaddress, "sip:4670100002");
        click(m, R.id.btn_contact_save);
        assertEquals(m.getString(R.string.label_contact_alert_duplicate), alert());
        // None of the three refused saves may reach the server.
        assertEquals(before, server.getContacts("alice"));
    }

    @Test
    public void h5_showsServiceContactsReadOnlyAndEditsOwn() {
        contactsTab();
        open("Customer service");
        // A service contact is shown read-only, with its editing views hidden.
        assertFalse(m.findViewById(R.id.edit_contact_name).isShown());
        assertFalse(m.findViewById(R.id.btn_contact_save).isShown());
        assertFalse(m.findViewById(R.id.btn_contact_delete).isShown());
        click(m, R.id.btn_contact_contacts);
        click(m, R.id.image_contacts_all);
        edit("Bob Berg", R.id.edit_contact_name, "Bobby Berg");
        // Renaming keeps the stored address.
        assertEquals("4670100002@127.0.0.1", onServer("Bobby Berg").address());
        assertEquals(List.of("Bobby Berg", "Carol Carlsson"), names());
        // The rename is reverted so later tests see Bob Berg again.
        edit("Bobby Berg", R.id.edit_contact_name, "Bob Berg");
    }

    @Test
    public void h6_deletesAContactOnTheServer() {
        ownContacts();
        delete("Carol Carlsson");
        assertEquals(List.of("Bob Berg"), names());
        // Carol is re-added, so later tests find her on the server.
        add("Carol Carlsson", "carol@127.0.0.1");
    }

    @Test
    public void h7_asksBeforeLeavingUnsavedChanges() {
        ownContacts();
        List<Contact> before = server.getContacts("alice");
        open("Bob Berg");
        type(m, R.id.edit_contact_quick_dial, "9");
        m.onBackPressed();
        assertEquals(m.getString(R.string.label_contact_alert_unsaved), alert());
        // The negative answer discards the edit and returns to the list.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("Bob Berg", "Carol Carlsson"), names());
        open("Bob Berg");
        // Bob's stored quick dial, 5, shows again, and the discarded 9 is gone.
        assertEquals("5", text(m, R.id.edit_contact_quick_dial));
        assertEquals(before, server.getContacts("alice"));
    }

    @Test
    public void h9_dialsAQuickDialNumberGivenToAContact() {
        ownContacts();
        edit("Carol Carlsson", R.id.edit_contact_quick_dial, "7");
        assertEquals("7", onServer("Carol Carlsson").quickDial());
        click(m, R.id.image_mainmenu_dialer);
        type(m, R.id.edit_dialer_address, "7");
        click(m, R.id.btn_ui_dialer_call);
        CallingActivity calling = next(CallingActivity.class);
        waitFor("the INVITE", () -> RemoteEnd.sent().stream().anyMatch(s -> s.startsWith("INVITE sip:carol@127.0.0.1 ")));
        click(calling, R.id.btn_calling_hangup);
        click(m, R.id.image_mainmenu_contacts);
        // The quick dial is cleared again so later tests see it unset.
        edit("Carol Carlsson", R.id.edit_contact_quick_dial, "");
    }
}
