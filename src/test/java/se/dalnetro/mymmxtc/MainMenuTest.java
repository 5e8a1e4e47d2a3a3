/*
 * Checks the main menu after login: the tabs an account value makes visible and which one opens
 * first, badges for missed calls and unread messages, the connection banner, permission requests,
 * returning to a call, the prompt about keeping a call's text, and Back handling. Two helpers read
 * the resource a tab icon was made from and whether the banner shows a given message. Setup such
 * as an ongoing call or lost registration comes from BackgroundTest helpers.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.linphone.core.RemoteEnd;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.CallHistory;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.tabview.BaseContactsTabView;
import se.dalnetro.mymmxtc.tabview.MessagesTabView;
import se.dalnetro.mymmxtc.tabview.SettingsListTabView;

public class MainMenuTest extends AppRun {

    /**
     * Badge states are told apart by the drawable resource the icon was created from.
     */
    private static int icon(MainMenuActivity menu, int id) {
        return shadowOf(((ImageView) menu.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean bannerShows(MainMenuActivity menu, int message) {
        return menu.findViewById(R.id.connectionStatusView).isShown()
                && text(menu, R.id.connectionStatusLabel).equals(menu.getString(message));
    }

    @Test
    public void b1_serverChoosesTheTabsAndTheStartTab() {
        // Only contacts and messages are listed. History and dialer must be hidden, messages must
        // be the start tab, and settings must still open.
        server.setAccountValue("bob", "visibleTabs", "Contacts,Messages"); // tab names match whatever their case
        try {
            MainMenuActivity menu = loginAs("bob", "bobpass");
            assertEquals(View.GONE, menu.findViewById(R.id.view_main_history).getVisibility());
            assertEquals(View.GONE, menu.findViewById(R.id.view_main_dialer).getVisibility());
            assertTrue(menu.getTab().getActiveView() instanceof MessagesTabView);
            click(menu, R.id.image_mainmenu_contacts);
            assertTrue(menu.getTab().getActiveView() instanceof BaseContactsTabView);
            click(menu, R.id.image_mainmenu_settings);
            assertTrue(menu.getTab().getActiveView() instanceof SettingsListTabView);
        } finally {
            server.setAccountValue("bob", "visibleTabs", "contacts,messages");
        }
    }

    @Test
    public void b2_badgesShowMissedCallsAndUnreadMessages() {
        MainMenuActivity menu = loginAs("alice", "secret");
        // alice's account must give an unread badge with no user action, while the history icon
        // has no badge yet.
        waitFor("the unread badge", () -> icon(menu, R.id.btn_mainmenu_messages) == R.drawable.ico_messages_notification);
        assertEquals(R.drawable.ico_history, icon(menu, R.id.btn_mainmenu_history));
        // A call that is hung up while still ringing must show as a missed-call badge, and opening
        // history replaces the badge with the selected icon.
        RemoteEnd.incomingCall("\"Bob\" <sip:4670100002@127.0.0.1>", new RemoteEnd.Sdp().audio("PCMU/8000"));
        waitFor("the ringing", () -> !Core.getInstance().isCallNull());
        RemoteEnd.hangUp();
        waitFor("the missed-call badge", () -> icon(menu, R.id.btn_mainmenu_history) == R.drawable.ico_history_notification);
        click(menu, R.id.image_mainmenu_history);
        assertEquals(R.drawable.ico_history_selected, icon(menu, R.id.btn_mainmenu_history));
    }

    @Test
    public void b3_bannerShowsWhileNotRegisteredUntilTheAppRegistersAgain() {
        MainMenuActivity menu = loginAs("alice", "secret");
        BackgroundTest.loseRegistrationInBackground(menu);
        // Resuming after registration was lost must show the no-contact banner, which goes once
        // the app has registered again.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        waitFor("the banner", () -> bannerShows(menu, R.string.message_login_no_contact_with_server));
        waitFor("registration again", () -> Core.getInstance().getConnectionManager().isRegistered());
        waitFor("the banner to go", () -> !menu.findViewById(R.id.connectionStatusView).isShown());
    }

    @Test
    public void b4_asksForTheMicrophoneWhenTheCameraIsAlreadyAllowed() {
        // With the camera already granted, only the microphone is asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainMenuActivity menu = loginAs("alice", "secret");
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(menu).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void b5_asksForLocationWhenTheServerTracksIt() {
        MainMenuActivity menu = loginAs("alice", "secret");
        assertEquals(menu.getString(R.string.message_main_menu_location_request_permission_rationale),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The location rationale dialog comes first, and its positive button asks for fine and
        // coarse location together.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(menu).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void b6_mainMenuReturnsToTheOngoingCall() {
        MainMenuActivity menu = loginAs("alice", "secret");
        // Once the in-call screen is paused and stopped, resuming the menu must start the in-call
        // screen again.
        BackgroundTest.inCall(menu, "4670100002").pause().stop();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        started(InCallActivity.class);
    }

    @Test
    public void b7_afterACallWithTextTheUserMayDropTheText() {
        MainMenuActivity menu = loginAs("alice", "secret");
        ActivityController<InCallActivity> call = BackgroundTest.inCall(menu, "4670100002");
        // Real-time text received during the call ends up in the previous call log.
        RemoteEnd.rtt("hi\n");
        waitFor("the text", () -> Core.getInstance().getCurrentReceivedChat().equals("hi\n"));
        RemoteEnd.hangUp();
        waitFor("the call to end", () -> call.get().isFinishing());
        // The call screen is destroyed before the menu resumes, and the resume shows the prompt
        // about keeping the text.
        call.pause().stop().destroy();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        assertEquals("hi\n", CallHistory.getPreviousCallLog().getIncomingText().toString());
        assertEquals(menu.getString(R.string.message_save_text_in_history),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The negative answer drops the text, leaving the first history entry's incoming text
        // empty.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", Core.getInstance().getCallHistoryList().get(0).getIncomingText().toString());
    }

    @Test
    public void b8_backLeavesASettingThenSendsTheAppToTheBackground() {
        MainMenuActivity menu = loginAs("alice", "secret");
        BackgroundTest.openSetting(menu, R.string.button_settings_general);
        // The first Back closes the open setting and shows the settings list without leaving, and
        // the second moves the task to the back.
        menu.onBackPressed();
        assertFalse(shadowOf(menu).isTaskMovedToBack());
        assertTrue(menu.findViewById(R.id.list_settings_list).isShown());
        menu.onBackPressed();
        assertTrue(shadowOf(menu).isTaskMovedToBack());
    }
}
