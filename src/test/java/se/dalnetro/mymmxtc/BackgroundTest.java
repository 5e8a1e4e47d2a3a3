package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.linphone.core.Reason;
import org.linphone.core.RemoteEnd;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import se.dalnetro.mymmxtc.activity.CallingActivity;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.activity.dalneTroCare;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreService;
import se.dalnetro.mymmxtc.base.GcmHandler;
import se.dalnetro.mymmxtc.base.GcmService;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.tabview.BaseContactsTabView;

public class BackgroundTest extends AppRun {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs only the main-looper tasks that are due now, without moving the clock. k2 uses idleFor
     * when scheduled work must run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A login that an earlier run of the app saved. */
    static void savedLogin(String username, String password) {
        // Stores the values k6 needs to log in without any screen. The domain points at the
        // loopback server on the port chosen in AppRun.
        Preferences.put("validLogin", true);
        Preferences.put("domain", "localhost:" + port);
        Preferences.put("username", username);
        Preferences.put("password", password);
    }

    /** Runs what ends the process, with System.exit caught; true when it exited with status 0. */
    static boolean exits(Runnable what) {
        // Starts at -1, so a run that never calls System.exit returns false. A run that exits with
        // a non-zero code also returns false.
        int[] status = {-1};
        // The empty checkPermission allows every other operation, including replacing this manager
        // later, so only exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing here unwinds the thread that called System.exit, and the JVM keeps
                // running. The code is recorded first, so it is kept even when the exit happens on
                // another thread, as in k8.
                throw new SecurityException("System.exit(" + code + ")");
            }
        });
        try {
            what.run();
        } catch (SecurityException exit) {
            // the process would end here
        } finally {
            // Removed in finally, so later tests and the runner itself can exit normally.
            System.setSecurityManager(null);
        }
        return status[0] == 0;
    }

    /** The text of the status notification, once it is posted. */
    static String status() {
        // Reads notification id 2. It returns null until that notification is posted, so waitFor
        // can poll it. A posted notification without text gives the string "null".
        Notification status = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(2);
        return status == null ? null : String.valueOf(status.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The calling screen the app started places the call; the far side answers with audio and text. */
    static ActivityController<InCallActivity> answered(Intent calling) {
        // setup() runs create, start and resume, so the calling screen places the call. This
        // screen is built here rather than through next, so it is not in AppRun's list of
        // activities destroyed after each test.
        ActivityController<CallingActivity> screen = Robolectric.buildActivity(CallingActivity.class, calling).setup();
        waitFor("the INVITE", () -> count("INVITE") > 0);
        // The answer's SDP offers PCMU/8000 audio and t140/1000 text, so the call gets both an
        // audio stream and a real-time text stream.
        RemoteEnd.answer(new RemoteEnd.Sdp().audio("PCMU/8000").text("t140/1000"));
        // The calling screen finishes itself once the call is answered. The test waits for that
        // before driving it to destroy by hand.
        waitFor("the answer", () -> screen.get().isFinishing());
        screen.pause().stop().destroy();
        // The returned in-call controller is likewise outside AppRun's cleanup list.
        return Robolectric.buildActivity(InCallActivity.class, started(InCallActivity.class)).setup();
    }

    /** Dials the number on the dialer tab (the call screen covers the menu) and the far side answers. */
    static ActivityController<InCallActivity> inCall(MainMenuActivity menu, String number) {
        click(menu, R.id.image_mainmenu_dialer);
        type(menu, R.id.edit_dialer_address, number);
        click(menu, R.id.btn_ui_dialer_call);
        // The call screen covers the menu, so the menu is paused here as the platform would do it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);
        return answered(started(CallingActivity.class));
    }

    /** The user presses Home, and while away the phone changes network and the registrar refuses the new REGISTER. */
    static void loseRegistrationInBackground(MainMenuActivity menu) {
        // Pausing the menu stands for the Home press.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);
        // The rejection is armed before the network change, so the REGISTER that the change
        // triggers is the one refused.
        RemoteEnd.registrarReject(Reason.IOError, "I/O error");
        network("net2");
        waitFor("the refused REGISTER", () -> !Core.getInstance().getConnectionManager().isRegistered());
    }

    /** Opens the settings tab and the named category in it. */
    static void openSetting(MainMenuActivity menu, int name) {
        click(menu, R.id.image_mainmenu_settings);
        ListView list = menu.findViewById(R.id.list_settings_list);
        // Asks the adapter to build each row with a null convertView, so rows are compared even
        // when they are not laid out. The label is matched against the localized string of the
        // given resource.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.label_category_text)).getText().toString().equals(menu.getString(name))) {
                row.performClick();
                idle();
                return;
            }
        }
        fail("no settings category " + menu.getString(name));
    }

    @Test
    public void k1_statusNotificationShowsOnlineAndOffline() {
        loginAs("alice", "secret");
        // loginAs already waited for registration, so Online must be shown without any further
        // wait.
        assertEquals("Online", status());
        // Losing the network must switch the text to Offline within the idle that network() runs.
        // Coming back needs waitFor, because Online returns only after a new registration round
        // trip.
        network(null);
        assertEquals("Offline", status());
        network("net2");
        waitFor("online again", () -> "Online".equals(status()));
    }

    @Test
    public void k2_keepAliveJobRegistersAgainInTheBackground() {
        MainMenuActivity menu = loginAs("alice", "secret");
        loseRegistrationInBackground(menu);
        long registers = count("REGISTER");
        // Advances the main-looper clock by 30 s, which runs whatever the app scheduled within
        // that span. The test expects the keep-alive job among that work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor("registration by the keep-alive job", () -> Core.getInstance().getConnectionManager().isRegistered());
        // Exactly one new REGISTER is expected. For example, with 3 counted before the wait, the
        // count must now be 4.
        assertEquals(registers + 1, count("REGISTER"));
        // Moves the clock by another 90 s, so a new run would fall due while the first job is
        // still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90)); // the next window opens while the job still runs
        // Reads the private queue of AsyncTask's serial executor. It must be empty, so the app may
        // not queue a second job behind the running one.
        assertTrue("no second run queued", ((Collection<?>) ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mTasks")).isEmpty());
    }

    @Test
    public void k3_networkChangeRegistersAgain() {
        loginAs("alice", "secret");
        long registers = count("REGISTER");
        network("net2");
        // Waits for exactly one extra REGISTER. A second REGISTER would make this condition false,
        // so the wait would time out.
        waitFor("the REGISTER on the new network", () -> count("REGISTER") == registers + 1);
        waitFor("registration", () -> Core.getInstance().getConnectionManager().isRegistered());
    }

    @Test
    public void k4_pushTokenReachesTheServer() throws IOException {
        loginAs("alice", "secret");
        waitFor("the token on the server", () -> server.getNotificationToken("4670100001") != null
                && server.getNotificationToken("4670100001").token().equals(Core.getInstance().getGcmToken()));
        assertEquals("android", server.getNotificationToken("4670100001").os());
        // The token Core holds must be the one InstanceID returns for the app's authorized entity
        // with scope "GCM".
        assertEquals("the token of the messaging scope", InstanceID.getInstance(app())
                .getToken(Core.getInstance().getGcmAuthorizedEntity(), "GCM"), Core.getInstance().getGcmToken());
    }

    @Test
    public void k5_pushMessageWakesThePhone() {
        loginAs("alice", "secret");
        // The push broadcast is addressed directly to GcmService and carries the event name as an
        // extra.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app(), GcmService.class)
                .putExtra("event", "incomingCall"));
        idle();
        Intent push;
        // Drains started services until the GcmHandler intent appears, skipping services the app
        // started earlier, such as CoreService.
        do {
            push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!push.getComponent().getClassName().equals(GcmHandler.class.getName()));
        assertEquals("incomingCall", push.getStringExtra("event"));
        // handleIntent runs the intent service's work synchronously on this thread.
        Robolectric.buildIntentService(GcmHandler.class, push).handleIntent();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("myMMXtc:DoNjfdhotDimScreen", shadowOf(lock).getTag());
    }

    @Test
    public void k6_serviceStartedWithoutCoreLogsInFromTheSavedLogin() {
        savedLogin("alice", "secret");
        // Only the service is created: no launcher and no activity. CoreService must therefore log
        // in from the saved preferences by itself.
        Robolectric.buildService(CoreService.class).create();
        waitFor("SIP registration", () -> Core.getInstance().getConnectionManager().isRegistered());
        waitFor("the online notification", () -> "Online".equals(status()));
        // With no activity shown, Core must report that it is running in the background.
        assertTrue(Core.getInstance().isBackground());
    }

    @Test
    public void k7_swipingTheAppAwayEndsTheCall() {
        MainMenuActivity menu = loginAs("alice", "secret");
        inCall(menu, "4670100002");
        // onTaskRemoved is what the platform calls when the user swipes the app away. It must send
        // one BYE for the live call and leave no notification.
        CoreService.getInstance().onTaskRemoved(new Intent());
        assertEquals(1, count("BYE"));
        assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void k8_uncaughtExceptionLogsTheTraceAndEndsTheApp() {
        launch();
        next(LoginActivity.class);
        // Nothing catches this exception in the thread itself. The app's handling of it must call
        // System.exit(0), so exits() records status 0. The SecurityException then ends the
        // crashing thread, and join returns.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        assertTrue(exits(() -> {
            crashing.start();
            try {
                crashing.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }));
        assertTrue(Core.isExited());
        // dump requires exactly one file with this suffix, so the trace must be written to a
        // single crash file.
        assertTrue(dump("_crash.txt").contains("IllegalStateException: crash"));
    }

    /** The log file that the app dumped into its external files folder. */
    private static String dump(String suffix) {
        // listFiles filters on the name suffix. Asserting a length of 1 fails if no file or
        // several files match.
        File[] files = app().getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(suffix));
        assertEquals(1, files.length);
        try {
            return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static ShadowActivity care(String request, String key, Object value) {
        Intent intent = new Intent(app(), dalneTroCare.class).putExtra("request", request);
        // An Integer value is put as an int extra, so the activity can read it with getIntExtra.
        // Any other value with a key goes in as a String, and a null key adds only the request
        // extra.
        if (value instanceof Integer) {
            intent.putExtra(key, (int) value);
        } else if (key != null) {
            intent.putExtra(key, (String) value);
        }
        // The activity is only created. Its result intent and result code are read through the
        // ShadowActivity.
        return shadowOf(Robolectric.buildActivity(dalneTroCare.class, intent).create().get());
    }

    @Test
    public void k9_anotherAppDrivesThisOneThroughDalneTroCare() {
        loginAs("bob", "bobpass");
        Intent user = care("getUserInfo", null, null).getResultIntent();
        assertEquals(Arrays.asList("bob", "Bob Berg"), Arrays.asList(user.getStringExtra("username"), user.getStringExtra("displayname")));
        assertEquals(3, care("getContacts", null, null).getResultIntent().getIntExtra("count", 0));
        assertEquals("Alice Andersson,4670100001@127.0.0.1", care("getContact", "index", 0).getResultIntent().getStringExtra("info"));
        assertEquals(Activity.RESULT_CANCELED, care("getContact", "index", 3).getResultCode());
        care("logdump", null, null);
        // The dump must be a single _dump.txt file, and its log must include the getContact
        // requests made above.
        assertTrue(dump("_dump.txt").contains("getContact"));
        care("activity", "target", "contacts");
        // The contacts target must make a freshly built main menu open with the contacts tab
        // active.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertTrue(menu.getTab().getActiveView() instanceof BaseContactsTabView);
        // The call request below needs a live connection, so the test waits for it first.
        waitFor("the connection", () -> !Core.getInstance().getConnectionManager().isConnectionDown());
        care("call", "address", "4670100001");
        Intent calling = started(CallingActivity.class);
        assertEquals("sip:4670100001@127.0.0.1", calling.getStringExtra("address"));
        answered(calling);
        care("sensor_data", "pulse", 72);
        // A pulse of 72 must reach the far side as these real-time text sends. containsAll checks
        // only that they are present, not their order.
        assertTrue(RemoteEnd.sent().containsAll(Arrays.asList("RTT [", "RTT 7", "RTT 2")));
    }

    @Test
    public void k10_trackedLocationGoesWithAnEmergencyCall() {
        // Permissions are granted before login, so the app can start tracking location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainMenuActivity menu = loginAs("alice", "secret");
        Location here = new Location("gps");
        here.setLatitude(59.3293);
        here.setLongitude(18.0686);
        shadowOf(app().getSystemService(android.location.LocationManager.class)).simulateLocation(here);
        // The idle delivers the simulated fix to the app's location listener before the call is
        // placed.
        idle();
        inCall(menu, "112");
        // Waits for an INFO carrying a PIDF-LO body whose gml:pos holds the latitude, then the
        // longitude, separated by a space.
        waitFor("the location INFO", () -> RemoteEnd.sent().stream().anyMatch(s -> s.startsWith("INFO application/pidf+xml")
                && s.contains("<gml:pos>59.3293 18.0686</gml:pos>")));
    }

    /** The platform's audio service: records the volume changes asked of it. */
    @Implements(AudioManager.class)
    public static class AudioService extends ShadowAudioManager {
        /**
         * The list is static, so it outlives each test instance. k11 clears it after login, so
         * volume changes made during login are not counted.
         */
        static final List<Integer> adjusted = new ArrayList<>();

        @Implementation
        protected void adjustVolume(int direction, int flags) {
            // Only the direction is recorded, and the flags are ignored.
            adjusted.add(direction);
        }
    }

    @Test
    @Config(shadows = AudioService.class)
    public void k11_volumeKeysChangeTheVolume() {
        MainMenuActivity menu = loginAs("alice", "secret");
        AudioService.adjusted.clear();
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Volume up, then down, must each cause exactly one adjustVolume call, in that order.
        assertEquals(Arrays.asList(AudioManager.ADJUST_RAISE, AudioManager.ADJUST_LOWER), AudioService.adjusted);
    }

    @Test
    public void s5_logOutUnregistersAndShowsTheLoginScreen() {
        MainMenuActivity menu = loginAs("alice", "secret");
        openSetting(menu, R.string.button_settings_general);
        // Logout asks for confirmation, so the positive answer below is what actually logs out.
        click(menu, R.id.btn_settings_general_logout);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count("UNREGISTER"));
        assertEquals("Offline", status());
        Activity login = next(LoginActivity.class);
        // The login screen keeps the username and clears the password.
        assertEquals(Arrays.asList("alice", ""), Arrays.asList(text(login, R.id.edit_login_username), text(login, R.id.edit_login_password)));
    }

    @Test
    public void s15_exitFromSettingsUnregistersAndEndsTheApp() {
        MainMenuActivity menu = loginAs("alice", "secret");
        openSetting(menu, R.string.button_settings_general_exit);
        // Confirming the exit ends the process, so the answer runs inside exits(). The exit status
        // must be 0.
        assertTrue(exits(() -> answer(DialogInterface.BUTTON_POSITIVE)));
        assertEquals(1, count("UNREGISTER"));
        assertTrue(Core.isExited());
    }
}
