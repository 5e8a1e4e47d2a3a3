/*
 * Drives the incoming-call flow against a scripted remote end, covering the ringing screen, ring
 * tone, vibration and torch flashing, answering, declining, the ringing timeout, the caller
 * hanging up, and the notifications posted for a background app or a watch. Each test logs in, has
 * RemoteEnd place a call, and then inspects the screen the app moves to, the replies it sent back
 * and the shadowed platform services. Two inner shadows are switched on per test through @Config:
 * one holds a torch switch-on, the other records each posted notification.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Process;
import android.os.Vibrator;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.linphone.core.RemoteEnd;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.activity.IncomingCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.Core;

public class IncomingCallTest extends AppRun {
    private static final String BOB = "\"Bob\" <sip:4670100002@127.0.0.1>";
    /**
     * Shadows of the MediaPlayers created after ring() installs the listener, in creation order,
     * and f1 and f4 take the first as the ring signal. The list is synchronized because the
     * listener adds from whichever thread builds the player while the test thread reads.
     */
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

    /** Bob calls with audio and text; returns the ringing screen. */
    private IncomingCallActivity ring() {
        // Gives any data source a default MediaInfo, so the shadow player has something to prepare
        // from whatever the ring signal's source is.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The offer carries a PCMU audio stream and a T.140 real-time text stream.
        RemoteEnd.incomingCall(BOB, new RemoteEnd.Sdp().audio("PCMU/8000").text("t140/1000"));
        return next(IncomingCallActivity.class);
    }

    /** The platform's camera service: the torch's second switch-on takes until it is switched off (at most 1 s). */
    @Implements(CameraManager.class)
    public static class CameraService extends ShadowCameraManager {
        /**
         * True while the second switch-on is blocked in setTorchMode. It is volatile so the test
         * thread's waitFor sees writes made on the app's thread.
         */
        static volatile boolean holding;
        /**
         * Counted down by a switch-off, which lets a held switch-on go through before its 1 s wait
         * runs out.
         */
        static volatile CountDownLatch off;
        /**
         * Counts switch-ons. Only the one that makes it 2 is held, and later ones pass straight
         * through.
         */
        static int ons;

        @Implementation
        protected void setTorchMode(String cameraId, boolean enabled) {
            // Example: the first flash (ons becomes 1) passes at once, while the second (ons
            // becomes 2) waits here for up to 1 s unless a switch-off on another thread ends the
            // wait. The await result is ignored, so a timeout also goes on.
            if (enabled && ++ons == 2) {
                off = new CountDownLatch(1);
                holding = true;
                try {
                    off.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            super.setTorchMode(cameraId, enabled);
            // holding is cleared only after the shadow torch state is set, so a test that sees
            // false also sees the switch-on. A switch-off releases the latch only after its own
            // state took effect.
            if (enabled) {
                holding = false;
            } else if (off != null) {
                off.countDown();
            }
        }
    }

    @Test
    @Config(shadows = CameraService.class)
    public void f1_ringingScreenShowsCallerRingsVibratesAndFlashes() {
        Application app = RuntimeEnvironment.getApplication();
        // The flash feature, camera permission and camera "0" are set up before login, so a torch
        // exists when ringing starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        loginAs("alice", "secret");
        IncomingCallActivity ringing = ring();
        assertEquals("Bob", text(ringing, R.id.label_incomingcall_from));
        ShadowMediaPlayer ring = players.get(0);
        assertEquals(R.raw.ringsignal, ring.getSourceResId());
        assertTrue(ring.isReallyPlaying());
        // The pattern is in the platform's format: wait 0 ms, vibrate 250 ms, pause 250 ms.
        waitFor("the vibration", () -> Arrays.equals(new long[] {0, 250, 250}, shadowOf(app.getSystemService(Vibrator.class)).getPattern()));
        waitFor("the flash", () -> shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));
        // Waits until the app's second switch-on is stuck in CameraService, so the decline below
        // lands in the middle of a flash tick.
        waitFor("the next flash to be under way", () -> CameraService.holding);
        click(ringing, R.id.btn_incomingcall_decline);
        // The decline's switch-off releases the held switch-on, which then turns the torch on. The
        // last assertion therefore needs the app to switch it off after that late tick as well.
        waitFor("the flash tick to end", () -> !CameraService.holding);
        assertFalse(ring.isReallyPlaying());
        assertFalse(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));
    }

    @Test
    public void f2_answerOpensInCall() {
        loginAs("alice", "secret");
        click(ring(), R.id.btn_incomingcall_answer);
        // The latest message sent to the remote end must be an acceptance before the in-call
        // screen is looked for.
        assertTrue(last().startsWith("ACCEPT"));
        next(InCallActivity.class);
    }

    @Test
    public void f3_declineOrRingingTimeout() {
        // Sets a ringingTimeout of 3 on the shared server, and the finally block puts back 40 for
        // later tests.
        server.setAccountValue("alice", "ringingTimeout", "3");
        try {
            loginAs("alice", "secret");
            IncomingCallActivity first = ring();
            click(first, R.id.btn_incomingcall_decline);
            assertEquals("DECLINE Declined", last());
            assertTrue(first.isFinishing());
            IncomingCallActivity second = ring();
            // Nobody touches the second screen, so only the ringing timeout can finish it.
            waitFor("the ringing timeout", second::isFinishing);
            // Exactly two declines with the same reason are expected: one from the button and one
            // from the timeout.
            assertEquals(2, RemoteEnd.sent().stream().filter("DECLINE Declined"::equals).count());
        } finally {
            server.setAccountValue("alice", "ringingTimeout", "40");
        }
    }

    @Test
    public void f4_callerHangsUpWhileRinging() {
        loginAs("alice", "secret");
        IncomingCallActivity ringing = ring();
        RemoteEnd.hangUp();
        waitFor("the screen to close", ringing::isFinishing);
        // Hanging up while ringing must also stop the ring signal.
        assertFalse(players.get(0).isReallyPlaying());
        // The second call comes without an SDP offer and is hung up as soon as the core holds it,
        // before its screen is checked.
        RemoteEnd.incomingCall(BOB, null);
        waitFor("the second call", () -> !Core.getInstance().isCallNull());
        RemoteEnd.hangUp();
        waitFor("the call to be released", () -> Core.getInstance().isCallNull());
        // Whatever ringing screen the app started for the released call must already be finishing.
        assertTrue("a screen that comes up after the hang-up closes", next(IncomingCallActivity.class).isFinishing());
    }

    /** The user leaves the app (Back), the system ranks it background, then Bob calls; returns the call notification. */
    private static Notification ringInBackground() {
        MainMenuActivity menu = loginAs("alice", "secret");
        menu.onBackPressed();
        Application app = RuntimeEnvironment.getApplication();
        // Reports the app's own process as cached, so a foreground check made through
        // ActivityManager sees a background app and the call is announced by notification.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        RemoteEnd.incomingCall(BOB, new RemoteEnd.Sdp().audio("PCMU/8000"));
        // Notification id 100 is where the call notification is expected, in f5 to f7 alike.
        waitFor("the call notification", () -> notification(100) != null);
        return notification(100);
    }

    private static Notification notification(int id) {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void f5_backgroundCallPostsNotification() {
        Notification n = ringInBackground();
        assertEquals("Incoming call", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Answer", n.actions[0].title);
        assertEquals("Decline", n.actions[1].title);
        assertEquals(IncomingCallActivity.class.getName(), shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        RemoteEnd.hangUp();
        waitFor("the call to end", () -> Core.getInstance().isCallNull());
        // A second caller must replace the content of notification 100, and its full-screen intent
        // must carry the new caller's address extra rather than the first one's.
        RemoteEnd.incomingCall("\"Carol\" <sip:carol@127.0.0.1>", new RemoteEnd.Sdp().audio("PCMU/8000"));
        waitFor("Carol's notification", () -> notification(100) != null && "Carol".equals(notification(100).extras.getString(Notification.EXTRA_TEXT)));
        assertEquals("Carol", shadowOf(notification(100).fullScreenIntent).getSavedIntent().getStringExtra("address"));
    }

    @Test
    public void f6_answerFromNotification() throws Exception {
        // Action 0 is Answer, as f5 checks. Sending it passes through the main menu, accepts the
        // call, removes the notification and opens the in-call screen.
        ringInBackground().actions[0].actionIntent.send();
        next(MainMenuActivity.class);
        assertTrue(last().startsWith("ACCEPT"));
        assertNull(notification(100));
        next(InCallActivity.class);
    }

    @Test
    public void f7_declineFromNotification() throws Exception {
        // Action 1 is Decline.
        ringInBackground().actions[1].actionIntent.send();
        waitFor("the DECLINE", () -> last().equals("DECLINE Declined"));
        waitFor("the notification to go", () -> notification(100) == null);
        // After a decline from the notification, the core must be ready to call again.
        assertTrue(Core.getInstance().canCall());
    }

    /** The platform's notification service: records each notification posted, by id and text. */
    @Implements(NotificationManager.class)
    public static class NotificationService extends ShadowNotificationManager {
        /**
         * Entries have the form id, a space, then the text, such as "1 Bob". The list is static so
         * the test can read what the shadow wrote, and f8 clears it before ringing.
         */
        static final List<String> posted = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void notify(String tag, int id, Notification notification) {
            // Recorded before delegating, so the entry exists by the time the notification can be
            // fetched.
            posted.add(id + " " + notification.extras.getString(Notification.EXTRA_TEXT));
            super.notify(tag, id, notification);
        }
    }

    @Test
    @Config(shadows = NotificationService.class)
    public void f8_wearNotification() {
        loginAs("alice", "secret");
        // Drops posts made during login, so the filter below counts only id-1 posts caused by the
        // two rings.
        NotificationService.posted.clear();
        IncomingCallActivity first = ring();
        waitFor("the Wear notification", () -> notification(1) != null);
        assertEquals("Incoming call", notification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob", notification(1).extras.getString(Notification.EXTRA_TEXT));
        click(first, R.id.btn_incomingcall_decline);
        ring();
        List<String> wear = NotificationService.posted; // the second call's, and not the first call's again
        waitFor("the second Wear notification", () -> wear.stream().filter(p -> p.startsWith("1 ")).count() > 1);
        // Exactly two id-1 posts, both for Bob: one per call, with the first call's not posted
        // again when the second rings.
        assertEquals(List.of("1 Bob", "1 Bob"), wear.stream().filter(p -> p.startsWith("1 ")).collect(Collectors.toList()));
    }
}
