/*
 * Exercises outgoing calls through the app's own screens. Each test logs in, dials with dial(),
 * then plays the far side through RemoteEnd's static calls (ringing, answer, reject, hang-up). It
 * then checks the calling screen's labels, whether that screen finishes, and the requests
 * RemoteEnd recorded as sent. RemoteEnd's record is shared across calls, so dial() counts it
 * before tapping call. e4 runs on the wall clock for up to 150 s.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Test;
import org.linphone.core.Reason;
import org.linphone.core.RemoteEnd;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import se.dalnetro.mymmxtc.activity.CallingActivity;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.Core;

public class OutgoingCallTest extends AppRun {

    /** Dials the number from the dialer tab; returns the calling screen once the INVITE went out. */
    private CallingActivity dial(MainMenuActivity menu, String number) {
        click(menu, R.id.image_mainmenu_dialer);
        type(menu, R.id.edit_dialer_address, number);
        // Taking the count before the tap makes the wait below pass only on a request sent by this
        // dial, not on one left from an earlier call in the same test, as in e2's loop.
        int before = RemoteEnd.sent().size();
        click(menu, R.id.btn_ui_dialer_call);
        CallingActivity calling = next(CallingActivity.class);
        waitFor("the INVITE", () -> RemoteEnd.sent().size() > before && last().startsWith("INVITE"));
        return calling;
    }

    @Test
    public void e1_ringbackThenAnsweredOpensInCall() {
        // Synchronized because the create listener adds players as the app makes them, while
        // waitFor's check streams over the same list.
        List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        // An empty MediaInfo for every source lets the shadow players accept whatever sound the
        // app loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        CallingActivity calling = dial(loginAs("alice", "secret"), "4670100003");
        assertTrue(last().startsWith("INVITE sip:4670100003@127.0.0.1 "));
        assertEquals("4670100003@127.0.0.1", text(calling, R.id.label_calling_address));
        RemoteEnd.ringing();
        // The status label starts with a dot once the ringing has reached the screen.
        waitFor("progress dots", () -> text(calling, R.id.label_calling_status).startsWith("."));
        waitFor("the ringback", () -> players.stream().anyMatch(p -> p.getSourceResId() == R.raw.ringback && p.isReallyPlaying()));
        RemoteEnd.answer(new RemoteEnd.Sdp().audio("PCMU/8000").video("VP8/90000"));
        next(InCallActivity.class);
        assertTrue(calling.isFinishing());
    }

    @Test
    public void e2_showsReasonForEachCode() {
        MainMenuActivity menu = loginAs("alice", "secret");
        // Each case pairs the reason phrase sent with the status expected. The three-element case
        // skips the ringing, so a Request Timeout before ringing shows Call failed, while after
        // ringing it shows No answer.
        String[][] cases = {{"Not Found", "Not found"}, {"Request Timeout", "No answer"},
                {"Temporarily Unavailable", "Unavailable"}, {"Address Incomplete", "Address incomplete"},
                {"Busy Here", "Busy"}, {"Not Implemented", "Not implemented"},
                {"Service Unavailable", "Service unavailable"}, {"Forbidden", "Call failed"},
                {"Request Timeout", "Call failed", "before ringing"}};
        for (String[] c : cases) {
            CallingActivity calling = dial(menu, "4670100002");
            if (c.length == 2) {
                RemoteEnd.ringing();
            }
            // The Reason is NotFound in every case, so only the phrase and whether ringing came
            // first vary.
            RemoteEnd.reject(Reason.NotFound, c[0]);
            waitFor(c[1], () -> text(calling, R.id.label_calling_status).equals(c[1]));
        }
    }

    @Test
    public void e3_hangUpCancelsButBackDoesNot() {
        CallingActivity calling = dial(loginAs("alice", "secret"), "5");
        assertEquals("Bob Berg", text(calling, R.id.label_calling_address));
        // Back leaves an unanswered outgoing call and its screen in place; only the hang-up button
        // ends it.
        calling.onBackPressed();
        assertFalse(calling.isFinishing());
        click(calling, R.id.btn_calling_hangup);
        assertTrue(calling.isFinishing());
        // Hanging up before an answer sends CANCEL, and canCall turning true shows the app is free
        // to dial again.
        assertEquals("CANCEL", last());
        assertTrue(Core.getInstance().canCall());
    }

    @Test
    public void e4_noAnswerAfter120Seconds() throws Exception {
        MainMenuActivity menu = loginAs("alice", "secret");
        long start = System.currentTimeMillis();
        CallingActivity calling = dial(menu, "4670100002");
        RemoteEnd.ringing();
        // Polls in real time, idling the main looper so that timers now due can run. A CANCEL
        // before 120 s fails the check below, and none by 150 s fails here; for example, a CANCEL
        // at 121 s passes both.
        while (!"CANCEL".equals(last())) {
            assertTrue("the timeout within 150 s", System.currentTimeMillis() - start < 150000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        assertTrue(System.currentTimeMillis() - start >= 120000);
        waitFor("No answer", () -> text(calling, R.id.label_calling_status).equals("No answer"));
    }

    @Test
    public void e5_screenOffWhileRingingStillOpensOneCallScreenPerCall() {
        MainMenuActivity menu = loginAs("alice", "secret");
        PowerManager power = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        for (boolean screenBackOn : new boolean[] {false, true}) { // the power key while it rings; back to the call screen or not
            CallingActivity calling = dial(menu, "4670100003");
            RemoteEnd.ringing();
            // Screen off, then the pause the power key causes, then the screen on again, all while
            // the call rings.
            shadowOf(power).setIsInteractive(false);
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(calling);
            shadowOf(power).setIsInteractive(true);
            if (screenBackOn) {
                InstrumentationRegistry.getInstrumentation().callActivityOnResume(calling);
            }
            RemoteEnd.answer(new RemoteEnd.Sdp().audio("PCMU/8000"));
            RemoteEnd.hangUp(); // handled after the answer
            waitFor("the hang-up", () -> Core.getInstance().canCall());
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(calling);
            int starts = 0;
            // Drains every start recorded so far, so the second pass counts only its own. Exactly
            // one InCallActivity start is required whether or not the calling screen was resumed.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                starts += InCallActivity.class.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
            }
            assertEquals(1, starts);
        }
    }
}
