/*
 * Covers start and login: the launcher starting the core and its service, taking over an older
 * client's preferences, logging in automatically from a saved login, retrying from the splash by
 * gesture, the form's rules and error messages, its links, and exiting. Most tests launch, take
 * the login screen with next, fill it with logIn, and read the outcome from views, core state and
 * the activities the shadow application saw started. Tests that only need a logged-in session use
 * loginAs instead of the form.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreService;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public class LoginTest extends AppRun {

    /** The launcher, then the login screen, with the platform's connectivity broadcast delivered. */
    private static Activity loginScreen() {
        launch();
        Activity login = next(LoginActivity.class);
        return login;
    }

    /**
     * Fills all three fields and presses login. As a5 shows, the button stays disabled until both
     * policy boxes are ticked.
     */
    private static void logIn(Activity login, String domain, String username, String password) {
        type(login, R.id.edit_login_domain, domain);
        type(login, R.id.edit_login_username, username);
        type(login, R.id.edit_login_password, password);
        click(login, R.id.btn_login_login);
    }

    private static void tickPolicies(Activity login) {
        click(login, R.id.check_login_privacy_policy);
        click(login, R.id.check_login_terms_of_use);
    }

    /**
     * Waits until the message label shows the given string resource, and the resolved text also
     * serves as the wait's description.
     */
    private static void waitForMessage(Activity login, int message) {
        waitFor(login.getString(message), () -> text(login, R.id.label_login_message).equals(login.getString(message)));
    }

    @Test
    public void a1_launcherStartsCoreAndServiceThenShowsLogin() {
        launch();
        assertTrue(CoreService.getInstance() != null);
        Activity login = next(LoginActivity.class);
        assertTrue(Core.getInstance().getSettings() != null && login.findViewById(R.id.edit_login_domain).isShown());
        // Login is not possible until both policy boxes are ticked.
        assertFalse(login.findViewById(R.id.btn_login_login).isEnabled());
    }

    @Test
    public void a2_oldClientSettingsAreTakenOverOnFirstStart() {
        // Written under the older client's keys in the default shared preferences before launch,
        // so that the first start finds them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("xmlrpc_username", "alice").putString("xmlrpc_password", "secret")
                .putBoolean("pref_use_audio_key", false).putBoolean("use_flashlight", true)
                .putInt("pref_text_color", Color.RED).putString("pref_font_size_list", "26")
                .putInt("pref_media_port_min_key", 9000).putInt("pref_media_port_max_key", 9100).commit();
        launch();
        Activity login = next(LoginActivity.class);
        assertEquals("alice", text(login, R.id.edit_login_username));
        Settings settings = Core.getInstance().getSettings();
        assertFalse(settings.isUseAudio());
        assertTrue(settings.isUseFlash());
        // The single font size "26" must become size 2 for both sent and received text, and the
        // single text color fills both colors.
        assertEquals(Arrays.asList(Color.RED, Color.RED, 2, 2, 9000, 9100), Arrays.asList(settings.getSentTextColor(),
                settings.getReceivedTextColor(), settings.getSentTextSize(), settings.getReceivedTextSize(),
                settings.getMediaPortIntervalMin(), settings.getMediaPortIntervalMax()));
    }

    @Test
    public void a3_savedLoginLogsInAtStart() {
        // With a saved login, launch goes straight to the main menu and registers without the
        // login form.
        BackgroundTest.savedLogin("alice", "secret");
        launch();
        next(MainMenuActivity.class);
        waitFor("SIP registration", () -> Core.getInstance().getConnectionManager().isRegistered());
        assertTrue(Core.getInstance().isAutoLogin());
    }

    @Test
    public void a4_doubleTapAndLongPressOnTheSplashTryAgain() {
        Activity splash = launch();
        next(LoginActivity.class);
        long t = SystemClock.uptimeMillis();
        // Taps at 0–50 ms and 150–200 ms form a double tap. The down at 2000 ms gets no up, so it
        // turns into a long press once the looper idles past the long-press timeout.
        for (int[] e : new int[][] {{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP}, {150, MotionEvent.ACTION_DOWN},
                {200, MotionEvent.ACTION_UP}, {2000, MotionEvent.ACTION_DOWN}}) {
            splash.dispatchTouchEvent(MotionEvent.obtain(t + e[0], t + e[0], e[1], 100, 100, 0));
        }
        // Advances the main looper's clock by 3 s so the long-press callback and any delayed start
        // can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int starts = 0;
        // Drains the started activities still queued and counts those for the login screen: one
        // per gesture, two in all.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            starts += i.getComponent().getClassName().equals(LoginActivity.class.getName()) ? 1 : 0;
        }
        assertEquals(2, starts);
    }

    @Test
    public void a5_loginReachesMainMenu() {
        loginAs("alice", "secret");
        assertEquals("4670100001", Core.getInstance().getCurrentSipAddress());
    }

    @Test
    public void a5_loginWithoutServiceContactsReachesMainMenu() {
        // The shared server leaves out service contacts for this login only, and the finally block
        // restores it.
        server.setServiceContactsSent(false);
        try {
            loginAs("bob", "bobpass");
            assertTrue(Core.getInstance().getServiceContacts().isEmpty());
        } finally {
            server.setServiceContactsSent(true);
        }
    }

    @Test
    public void a5_loginNeedsBothBoxesAllFieldsTheRightPasswordAndAServer() throws Exception {
        Activity login = loginScreen();
        click(login, R.id.check_login_privacy_policy);
        assertFalse(login.findViewById(R.id.btn_login_login).isEnabled());
        click(login, R.id.check_login_terms_of_use);
        // An empty password must not bring up any dialog.
        logIn(login, "localhost:" + port, "alice", "");
        assertNull(ShadowDialog.getLatestDialog());
        logIn(login, "localhost:" + port, "alice", "wrong");
        waitForMessage(login, R.string.message_login_wrong_username_or_password);
        int closed;
        // Binds any free port and closes it when the try ends, leaving a port where nothing
        // listens, so the login cannot reach a server.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        logIn(login, "localhost:" + closed, "alice", "secret");
        waitForMessage(login, R.string.message_login_no_contact_with_server);
    }

    @Test
    public void a6_linksOpenTheBrowser() {
        launch();
        Activity login = next(LoginActivity.class);
        List<String> opened = new ArrayList<>();
        for (int id : new int[] {R.id.label_login_register, R.id.label_login_forgot_password, R.id.label_login_privacy_policy}) {
            TextView label = login.findViewById(id);
            ((Spanned) label.getText()).getSpans(0, label.length(), ClickableSpan.class)[0].onClick(label);
            Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            opened.add(browser.getDataString());
        }
        assertEquals(Arrays.asList("https://example.com/register", "https://example.com/password",
                "https://example.com/privacy"), opened);
    }

    @Test
    public void a7_afterAFailedLoginDomainAndUsernameComeBack() {
        Activity login = loginScreen();
        tickPolicies(login);
        logIn(login, "localhost:" + port, "bob", "wrong");
        waitForMessage(login, R.string.message_login_wrong_username_or_password);
        // After the screen is paused, a freshly built LoginActivity must show the domain and
        // username again but an empty password.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(login);
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get(); // the user comes back to it
        assertEquals(Arrays.asList("localhost:" + port, "bob", ""), Arrays.asList(text(again, R.id.edit_login_domain),
                text(again, R.id.edit_login_username), text(again, R.id.edit_login_password)));
    }

    @Test
    public void a8_exitButtonAndBackEndTheApp() {
        launch();
        Activity login = next(LoginActivity.class);
        // BackgroundTest.exits runs the action and returns whether the app exited.
        assertTrue(BackgroundTest.exits(() -> click(login, R.id.btn_login_exit)));
        assertTrue(Core.isExited() && login.isFinishing());
        // Cleared between the two checks, so the Back check cannot pass on a value left over from
        // the exit button.
        myMMXtcApplication.exitCalled = false;
        assertTrue(BackgroundTest.exits(login::onBackPressed));
    }

    @Test
    public void a9_loginScreenGoesOnToMainMenuWhenLoggedIn() {
        loginAs("bob", "bobpass");
        // With a session already logged in, a newly built login screen finishes at once and hands
        // over to the main menu.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        next(MainMenuActivity.class);
    }
}
