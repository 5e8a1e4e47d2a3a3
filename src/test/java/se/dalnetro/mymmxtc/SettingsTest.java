/*
 * Drives the settings tab of the main menu as a user would and checks where each saved choice
 * lands: Preferences, a Settings freshly loaded from storage, the SIP engine's private fields read
 * by reflection, the server object, or the requests RemoteEnd records. A test first logs in
 * through settingsTab(user, password), which sets the shared menu field, then opens a category.
 * choose and pick work through the list dialog. press refuses a view the user could not see or
 * use, clicks it and runs the main looper.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.linphone.core.LinphoneCore;
import org.linphone.core.PayloadType;
import org.linphone.core.RemoteEnd;
import org.robolectric.shadows.ShadowDialog;

import se.dalnetro.mymmxtc.activity.CallingActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.asynctask.SetAnswerMessageAsyncTask;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.base.Settings;

public class SettingsTest extends AppRun {
    /**
     * Set by the log-in in settingsTab(user, password); the helpers that read it need the test to
     * log in first.
     */
    private MainMenuActivity menu;

    @Test
    public void s1_opensCategoryFromServerGroups() {
        settingsTab("bob", "bobpass");
        // Bob's list lacks the Network, Media, Codecs and Media mail categories that alice's tests
        // open, so the categories shown depend on the account.
        assertEquals(List.of("General", "Text", "Incoming call", "About", "Exit"), categories());
        open("Incoming call");
        assertTrue(menu.findViewById(R.id.check_settings_incoming_call_use_flash).isShown());
    }

    @Test
    public void s2_backWithUnsavedChangesAsksAndNoDiscards() {
        open("alice", "secret", "Incoming call");
        // Save stays disabled until a setting changes.
        assertFalse(menu.findViewById(R.id.btn_settings_save).isEnabled());
        click(menu, R.id.check_settings_incoming_call_use_flash);
        assertTrue(menu.findViewById(R.id.btn_settings_save).isEnabled());
        menu.onBackPressed();
        answer(AlertDialog.BUTTON_NEGATIVE);
        open("Incoming call");
        // Still checked, so flash was on for alice and answering No discarded the change; s9 shows
        // that Yes saves it off.
        assertTrue(((CheckBox) menu.findViewById(R.id.check_settings_incoming_call_use_flash)).isChecked());
    }

    @Test
    public void s3_alwaysSavesTextConversations() {
        open("alice", "secret", "General");
        click(menu, R.id.check_settings_general_always_save_text_conversations);
        click(menu, R.id.btn_settings_save);
        // Checks both the raw preference under its key and the value a freshly loaded Settings
        // reports.
        assertTrue(Preferences.get("alwaysSaveTextConversations", false));
        assertTrue(reloaded().isAlwaysSaveTextConversations());
    }

    @Test
    public void s4_clearsCallHistory() {
        menu = loginAs("alice", "secret");
        // Two callers in different address forms, one with a display name and a number and one a
        // bare user, each leave a missed call.
        missedCall("\"Bob\" <sip:4670100002@127.0.0.1>");
        missedCall("<sip:carol@127.0.0.1>");
        click(menu, R.id.image_mainmenu_history);
        assertFalse(menu.findViewById(R.id.label_list_empty).isShown());
        settingsTab();
        open("General");
        click(menu, R.id.btn_settings_general_clear_history);
        answer(AlertDialog.BUTTON_POSITIVE);
        click(menu, R.id.image_mainmenu_history);
        assertTrue(menu.findViewById(R.id.label_list_empty).isShown());
    }

    @Test
    public void s6_networkSettingsReachEngineAndServer() {
        open("alice", "secret", "Network");
        // REGISTERs are counted before saving so that the wait below sees a re-registration caused
        // by this save.
        long registers = count("REGISTER");
        choose(R.id.btn_settings_protocol, "UDP");
        // The minimum typed as 500 reads back as 1024 after saving, while the maximum 9000 is kept
        // as typed.
        type(menu, R.id.edit_settings_network_media_port_interval_min, "500");
        type(menu, R.id.edit_settings_network_media_port_interval_max, "9000");
        type(menu, R.id.edit_settings_network_sip_route, "127.0.0.1:5070");
        click(menu, R.id.check_settings_network_use_media_proxy);
        choose(R.id.btn_settings_mobile_data_bandwidth, "Medium (1024 kbps)");
        click(menu, R.id.btn_settings_save);
        // The server keys the flag by alice's number, the user part of the SIP address shown in
        // About.
        waitFor("the media proxy on the server", () -> Boolean.TRUE.equals(server.getUseMediaProxy("4670100001")));
        waitFor("a new REGISTER", () -> count("REGISTER") > registers);
        open("Network");
        assertEquals("1024", text(menu, R.id.edit_settings_network_media_port_interval_min));
        assertEquals("9000", text(menu, R.id.edit_settings_network_media_port_interval_max));
        assertEquals("UDP", choice(R.id.btn_settings_protocol));
        // A second save that changes only STUN must also re-register.
        long again = count("REGISTER");
        click(menu, R.id.check_settings_network_use_stun);
        click(menu, R.id.btn_settings_save);
        waitFor("another REGISTER", () -> count("REGISTER") > again);
        LinphoneCore lc = engine();
        assertTrue(lc.getNatPolicy().stunEnabled());
        // The route typed as host:port reaches the proxy config with a sip: prefix.
        assertEquals("sip:127.0.0.1:5070", field(lc.getDefaultProxyConfig(), "route"));
        // With UDP chosen, the engine's TCP port is 0.
        assertEquals(0, ((LinphoneCore.Transports) field(lc, "transports")).tcp);
        // The Medium (1024 kbps) choice reaches the engine as an upload rate of 1024.
        assertEquals(1024, field(lc, "uploadKbps"));
        assertNotNull(field(lc, "preferredVideoSize"));
    }

    @Test
    public void s7_textColoursAndSizes() {
        open("alice", "secret", "Text");
        press(row(R.id.btn_settings_text_sent_color));
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picked colour cell is saved as Color.RED, which is read back below.
        press(picker.findViewById(R.id.colorpicker_color_12));
        press(picker.findViewById(R.id.btn_colorpicker_select));
        // choose hands back the list dialog's title, which is checked to belong to the row
        // pressed.
        assertEquals("Received text size", choose(R.id.btn_settings_text_received_size, "Large"));
        click(menu, R.id.btn_settings_save);
        Settings saved = reloaded();
        assertEquals(Color.RED, saved.getSentTextColor());
        // The Large choice reads back as 26 through getTextSize.
        assertEquals(26f, saved.getTextSize(saved.getReceivedTextSize()), 0);
    }

    @Test
    public void s8_mediaSettingsReachEngine() {
        open("alice", "secret", "Media");
        click(menu, R.id.check_settings_media_use_audio);
        click(menu, R.id.check_settings_media_echo_cancelation);
        click(menu, R.id.check_settings_media_gain_control);
        click(menu, R.id.btn_settings_save);
        // Gain control was ticked once and saved, so it was on before and is now off.
        assertFalse(reloaded().isAutomaticGainControl());
        open("Media");
        // Echo cancellation is flipped in both saves, so it ends where it began. The engine field
        // is read after the second save and must be on.
        click(menu, R.id.check_settings_media_echo_cancelation);
        click(menu, R.id.btn_settings_save);
        assertTrue((Boolean) field(engine(), "echoCancellation"));
        click(menu, R.id.image_mainmenu_dialer);
        // With audio unticked in the first save, the dialer's audio toggle gets no click listener.
        assertFalse(menu.findViewById(R.id.btn_ui_dialer_audio_toggle).hasOnClickListeners());
    }

    @Test
    public void s9_backWithChangedFlashSavesOnYes() {
        open("alice", "secret", "Incoming call");
        click(menu, R.id.check_settings_incoming_call_use_flash);
        menu.onBackPressed();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(reloaded().isUseFlash());
        open("Incoming call");
        assertFalse(((CheckBox) menu.findViewById(R.id.check_settings_incoming_call_use_flash)).isChecked());
    }

    @Test
    public void s10_codecChoiceReachesEngine() {
        open("alice", "secret", "Codecs");
        // pick flips one box each time. After saving, only PCMU and VP8 are enabled, so PCMA and
        // H264 started enabled and are now off.
        pick(R.id.btn_settings_codecs_audio, "PCMA");
        pick(R.id.btn_settings_codecs_video, "H264");
        click(menu, R.id.btn_settings_save);
        assertEquals(List.of("PCMU"), enabled(engine().getAudioCodecs()));
        assertEquals(List.of("VP8"), enabled(engine().getVideoCodecs()));
    }

    @Test
    public void s11_aboutShowsAccountAndLoadsLicence() {
        open("alice", "secret", "About");
        assertEquals("alice", text(menu, R.id.label_about_username));
        assertEquals("4670100001@127.0.0.1", text(menu, R.id.label_about_sipaddress));
        assertEquals("127.0.0.1", text(menu, R.id.label_about_registrar));
        assertEquals("3.0.49", text(menu, R.id.label_about_version));
        click(menu, R.id.label_about_privacy_policy);
        // The privacy link opens a VIEW intent, found among the activities the menu started.
        assertEquals("https://example.com/privacy", started(Intent.ACTION_VIEW).getDataString());
        click(menu, R.id.label_about_licence);
        assertEquals("file:///android_asset/copying.txt", shadowOf((WebView) menu.findViewById(R.id.web_about_web)).getLastLoadedUrl());
        click(menu, R.id.btn_about_web_back);
        click(menu, R.id.label_about_copyright);
        assertEquals("file:///android_asset/readme.txt", shadowOf((WebView) menu.findViewById(R.id.web_about_web)).getLastLoadedUrl());
    }

    @Test
    public void s12_sendsDebugLog() {
        open("alice", "secret", "About");
        click(menu, R.id.button_send_log);
        Intent mail = started(Intent.ACTION_SENDTO);
        // The attachment is found by the path of the stream Uri. Its content may be written after
        // the mail intent starts, hence the wait.
        File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        waitFor("the log in the attached file", () -> log.length() > 0);
    }

    @Test
    public void s13_answerMessageGoesToServer() {
        // Kept so the finally block puts the server's message and its enabled flag back even when
        // an assertion fails; the wait below also checks that the app loaded this same text.
        String original = server.getAnswerMessage("alice");
        settingsTab("alice", "secret");
        waitFor("the answer message", () -> original.equals(Core.getInstance().getSettings().getMediaMessage()));
        open("Media mail");
        try {
            assertEquals(original, text(menu, R.id.edit_settings_media_mail_message));
            type(menu, R.id.edit_settings_media_mail_message, "Away & back at 5 – call later");
            click(menu, R.id.check_settings_media_mail_use_answer);
            click(menu, R.id.btn_settings_save);
            // Unticking use-answer shows up on the server as the answer message being disabled.
            waitFor("the message on the server", () -> !server.isAnswerMessageEnabled("alice"));
            assertEquals("Away & back at 5 – call later", server.getAnswerMessage("alice"));
        } finally {
            new SetAnswerMessageAsyncTask(original, true).execute();
            waitFor("the message restored", () -> server.isAnswerMessageEnabled("alice"));
        }
    }

    @Test
    public void s14_callsMediaMailbox() {
        open("alice", "secret", "Media mail");
        click(menu, R.id.btn_settings_media_mail_call);
        next(CallingActivity.class);
        waitFor("the INVITE", () -> RemoteEnd.sent().stream().anyMatch(s -> s.startsWith("INVITE sip:mediamail@127.0.0.1")));
    }

    // --- helpers ---

    private void settingsTab(String user, String password) {
        menu = loginAs(user, password);
        settingsTab();
    }

    private void settingsTab() {
        click(menu, R.id.image_mainmenu_settings);
    }

    private void open(String user, String password, String category) {
        settingsTab(user, password);
        open(category);
    }

    /** Taps the category's row as a user does (the list lays out only the rows that fit on screen). */
    private void open(String category) {
        ListView list = menu.findViewById(R.id.list_settings_list);
        // getView with no recycled view builds the row whether or not the list has laid it out.
        // press accepts such a row because it has no parent.
        press(list.getAdapter().getView(categories().indexOf(category), null, list));
    }

    private List<String> categories() {
        ListView list = menu.findViewById(R.id.list_settings_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.label_category_text)).getText().toString());
        return names;
    }

    private static void press(View v) {
        // A view with no parent, such as a row built by getView, skips the check. Any attached
        // view must be shown and enabled, so a test fails on a hidden or disabled control instead
        // of clicking it.
        assertTrue("a user sees and can use the view", v.getParent() == null || v.isShown() && v.isEnabled());
        v.performClick();
        // Idling runs the work the click posted before the test's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int row) {
        return menu.findViewById(row).findViewById(R.id.btn_setting_button);
    }

    private String choice(int row) {
        return ((TextView) menu.findViewById(row).findViewById(R.id.label_setting_choice_text)).getText().toString();
    }

    /** Picks an option of a choice row in the list dialog; gives the dialog's title. */
    private String choose(int row, String option) {
        press(row(row));
        return toggle(option);
    }

    /** Flips a codec's box in the list dialog. */
    private void pick(int button, String codec) {
        click(menu, button);
        toggle(codec);
    }

    private static String toggle(String item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.label_dialog_list_title)).getText().toString();
        ViewGroup items = dialog.findViewById(R.id.dialoglist_radiogroup);
        // Presses every entry whose text equals the item; if none matches, only Select is pressed.
        for (int i = 0; i < items.getChildCount(); i++)
            if (((TextView) items.getChildAt(i)).getText().toString().equals(item))
                press(items.getChildAt(i));
        press(dialog.findViewById(R.id.btn_dialoglist_select));
        return title;
    }

    /** The settings as the app reads them back from what it saved. */
    private static Settings reloaded() {
        Settings settings = new Settings();
        settings.load();
        return settings;
    }

    private static void missedCall(String caller) {
        // The size is taken first so the wait ends on this call's entry. The hang-up comes with no
        // answer, which is what leaves a missed call.
        int calls = Core.getInstance().getCallHistoryList().size();
        RemoteEnd.incomingCall(caller, new RemoteEnd.Sdp().audio("PCMU/8000"));
        RemoteEnd.hangUp();
        waitFor("the missed call", () -> Core.getInstance().getCallHistoryList().size() > calls);
    }

    private Intent started(String action) {
        // Takes started intents off the menu's queue in order and drops those with another action,
        // so each later call sees only starts after the one returned. With no match it fails.
        for (Intent intent; (intent = shadowOf(menu).getNextStartedActivity()) != null; )
            if (action.equals(intent.getAction()))
                return intent;
        throw new AssertionError("no " + action + " started");
    }

    private static LinphoneCore engine() {
        // The engine is read from the manager's private field mLc.
        return (LinphoneCore) field(Core.getInstance().getLinphoneManager(), "mLc");
    }

    private static List<String> enabled(PayloadType[] codecs) {
        List<String> names = new ArrayList<>();
        // Names come in the engine's codec order, and only enabled ones are kept.
        for (PayloadType pt : codecs)
            if (engine().isPayloadTypeEnabled(pt))
                names.add(pt.getMime());
        return names;
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only in the object's own class, not its superclasses. Any
            // reflection error becomes an AssertionError, so the test fails at this point.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
