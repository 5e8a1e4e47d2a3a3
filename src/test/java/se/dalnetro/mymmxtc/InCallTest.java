/*
 * Tests the in-call screen after alice dials from the dialer tab and RemoteEnd rings and answers
 * with a chosen SDP. It checks what the app makes the engine send (RTT, MESSAGE, DTMF, BYE, INFO),
 * read back through RemoteEnd.sent() and filtered by prefix. It also checks what the app hands the
 * engine, read by reflection from fields of the object the linphone manager keeps in "mLc".
 * Buttons whose action runs later are tapped through tap(), which waits for the effect. Rotation
 * recreates the activity, and later steps must use the new instance that turn() returns. Tests
 * that change shared server account values put them back in a finally block.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.linphone.core.RemoteEnd;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import se.dalnetro.mymmxtc.activity.CallingActivity;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public class InCallTest extends AppRun {

    /** Alice dials from the dialer tab as a user does; the far side rings and answers with sdp. */
    private static InCallActivity callAndAnswer(String number, RemoteEnd.Sdp sdp) {
        return dial(dialer(), number, sdp);
    }

    private static MainMenuActivity dialer() {
        MainMenuActivity menu = loginAs("alice", "secret");
        click(menu, R.id.image_mainmenu_dialer);
        return menu;
    }

    private static InCallActivity dial(MainMenuActivity menu, String number, RemoteEnd.Sdp sdp) {
        // Only INVITEs beyond this count satisfy the wait, so a second call in the same test
        // cannot match the first call's INVITE.
        int invites = sent("INVITE").size();
        type(menu, R.id.edit_dialer_address, number);
        click(menu, R.id.btn_ui_dialer_call);
        CallingActivity calling = next(CallingActivity.class);
        waitFor("the INVITE", () -> sent("INVITE").size() > invites);
        // The far side rings before it answers, in the order a real callee would.
        RemoteEnd.ringing();
        RemoteEnd.answer(sdp);
        InCallActivity call = next(InCallActivity.class);
        // As Android does with a finished activity: its timers (the 120 s no-answer one) stop.
        ReflectionHelpers.<ActivityController<?>>getField(shadowOf(calling), "controller").destroy();
        return call;
    }

    private static RemoteEnd.Sdp all() {
        return new RemoteEnd.Sdp().audio("PCMU/8000").video("VP8/90000").text("t140/1000");
    }

    /** What the app made the engine send, of one kind. */
    private static List<String> sent(String kind) {
        // Matches by prefix, so a kind such as "RTT" gathers every sent entry that begins with it,
        // in the order sent.
        return RemoteEnd.sent().stream().filter(s -> s.startsWith(kind)).collect(Collectors.toList());
    }

    /** What the engine was handed (its stand-in keeps it). */
    private static <T> T engine(String field) {
        // Reads a field of the object held in the linphone manager's "mLc" field; the caller's
        // expected type is cast unchecked.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(Core.getInstance().getLinphoneManager(), "mLc"), field);
    }

    private static int icon(Activity activity, int id) {
        // The resource id the button's current drawable was made from, so icon states can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    /** Taps an in-call button; its action runs about 100 ms later. */
    private static void tap(Activity activity, int id, String what, BooleanSupplier done) {
        click(activity, id);
        waitFor(what, done);
    }

    @Test
    public void g1_sendsTypedTextAsRealTimeText() {
        InCallActivity call = callAndAnswer("4670100002", all());
        EditText field = call.findViewById(R.id.edit_incall_sent_text);
        // Worked case: appending H and i sends each character, and deleting i sends one backspace.
        // Appending o sends "o", and deleting "Ho" in one edit still sends one backspace per
        // removed character.
        field.append("H");
        field.append("i");
        field.getText().delete(1, 2);
        field.append("o");
        field.getText().delete(0, 2); // both selected and deleted at once
        assertEquals(List.of("RTT H", "RTT i", "RTT \b", "RTT o", "RTT \b", "RTT \b"), sent("RTT"));
    }

    @Test
    public void g1_chatMessageFormWhenFarSideOffersSafeText() {
        // The account's text codecs are widened to include SafeText for this test only; the
        // finally block restores them for other tests.
        server.setAccountValue("alice", "textCodecs", "T140/1000,SafeText/1000");
        try {
            InCallActivity call = callAndAnswer("4670100002", new RemoteEnd.Sdp().audio("PCMU/8000").header("P-Safe-Text", "1"));
            EditText field = call.findViewById(R.id.edit_incall_sent_text);
            field.append("Hi");
            field.append("!");
            // With the far side's P-Safe-Text header and no text media in its SDP, each edit goes
            // out as a MESSAGE instead of RTT.
            assertEquals(List.of("MESSAGE Hi", "MESSAGE !"), sent("MESSAGE"));
            assertTrue(sent("INVITE").get(0).contains("P-Safe-Text: 1"));
        } finally {
            server.setAccountValue("alice", "textCodecs", "T140/1000,red/1000");
        }
    }

    @Test
    public void g2_showsReceivedText() {
        MainMenuActivity menu = dialer();
        Core.getInstance().getSettings().setReceivedTextColor(Color.rgb(128, 0, 255)); // the palette's violet
        InCallActivity call = dial(menu, "4670100002", all());
        // A dark received-text colour gets a white shadow.
        assertEquals("a dark text's shadow is white", Color.WHITE, ((TextView) call.findViewById(R.id.edit_incall_received_text)).getShadowColor());
        RemoteEnd.rtt("Hej\n");
        RemoteEnd.message("Ok. ", Map.of("P-Safe-Text", "3"));
        RemoteEnd.rtt("dax\b");
        // RTT and MESSAGE text land in one field in arrival order. The trailing backspace in
        // "dax\b" erases the x, giving "Hej\nOk. da".
        waitFor("the far side's text", () -> text(call, R.id.edit_incall_received_text).equals("Hej\nOk. da"));
    }

    @Test
    public void g3_hangsUpBothWays() {
        MainMenuActivity menu = dialer();
        InCallActivity call = dial(menu, "4670100002", all());
        RemoteEnd.hangUp();
        waitFor("the call view to close", call::isFinishing);
        // After a far-side hang-up the typing field is disabled.
        assertFalse(call.findViewById(R.id.edit_incall_sent_text).isEnabled());
        call = dial(menu, "4670100002", all());
        click(call, R.id.btn_incall_hangup);
        // A local hang-up finishes the screen at once, without waiting.
        assertTrue(call.isFinishing());
        // Only one BYE across both calls: the first was ended by the far side, so only the second,
        // local hang-up sends one.
        assertEquals(List.of("BYE"), sent("BYE"));
    }

    @Test
    public void g4_mutesMic() {
        InCallActivity call = callAndAnswer("4670100002", all());
        assertEquals(R.drawable.mute_mic, icon(call, R.id.btn_incall_number_1));
        tap(call, R.id.btn_incall_number_1, "the mic to mute", () -> engine("micMuted"));
        assertEquals(R.drawable.unmute_mic, icon(call, R.id.btn_incall_number_1));
        tap(call, R.id.btn_incall_number_1, "the mic to open", () -> !(Boolean) engine("micMuted"));
    }

    @Test
    public void g5_turnsSpeakerOnUntilHangUp() {
        InCallActivity call = callAndAnswer("4670100002", all());
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        tap(call, R.id.btn_incall_number_2, "the speaker", audio::isSpeakerphoneOn);
        assertEquals(R.drawable.speaker_on, icon(call, R.id.btn_incall_number_2));
        click(call, R.id.btn_incall_hangup);
        // Hanging up turns the speaker off again.
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void g6_sendsDtmfFromKeypad() {
        InCallActivity call = callAndAnswer("4670100002", all());
        tap(call, R.id.btn_incall_number_3, "the keypad", () -> shown(call, R.id.dialer_incall_dtmf));
        // Keys are pressed with raw touch events through press(), not click(). The # key is sent
        // as "DTMF #".
        press(call, R.id.btn_ui_dialer_5);
        press(call, R.id.btn_ui_dialer_block);
        assertEquals(List.of("DTMF 5", "DTMF #"), sent("DTMF"));
        call.onBackPressed();
        assertFalse(shown(call, R.id.dialer_incall_dtmf));
        // Back closes only the keypad and leaves the call screen open.
        assertFalse(call.isFinishing());
    }

    private static void press(Activity activity, int id) {
        // Down and up share one timestamp from the uptime clock, as a single quick touch.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        }
    }

    @Test
    public void g7_turnsCameraOffAndOn() {
        InCallActivity call = callAndAnswer("4670100002", all());
        assertTrue(shown(call, R.id.video_capture_surface));
        tap(call, R.id.btn_incall_number_5, "the no-camera picture", () -> shown(call, R.id.image_incall_nowebcam_preview));
        assertFalse(shown(call, R.id.video_capture_surface));
        // The no-camera picture must hold an image, not just be visible.
        assertNotNull(((ImageView) call.findViewById(R.id.image_incall_nowebcam_preview)).getDrawable());
        assertEquals(R.drawable.unmute_video, icon(call, R.id.btn_incall_number_5));
        tap(call, R.id.btn_incall_number_5, "the preview", () -> shown(call, R.id.video_capture_surface));
    }

    @Test
    public void g8_switchesCamera() {
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            // Adds a back and a front camera, each under the id equal to its Android facing
            // constant, back 0 and front 1.
            ShadowCamera.addCameraInfo(facing, info);
        }
        MainMenuActivity menu = dialer();
        InCallActivity call = dial(menu, "4670100002", all());
        // Device 1, the front camera, is in use at the start; the switch button moves to 0, the
        // back camera.
        assertEquals(1, (int) engine("videoDevice"));
        tap(call, R.id.btn_incall_number_4, "the back camera", () -> (int) engine("videoDevice") == 0);
        click(call, R.id.btn_incall_hangup);
        call = dial(menu, "4670100002", all()); // the next call starts on the front camera again
        assertEquals(1, (int) engine("videoDevice"));
        tap(call, R.id.btn_incall_number_4, "the back camera", () -> (int) engine("videoDevice") == 0);
    }

    @Test
    public void g9_cyclesTextOverlay() {
        InCallActivity call = callAndAnswer("4670100002", all());
        assertFalse(shown(call, R.id.image_incall_textbackground));
        tap(call, R.id.btn_incall_number_6, "a text background", () -> shown(call, R.id.image_incall_textbackground));
        // Three taps cycle the overlay: a background is added, then the text view is hidden, then
        // the text returns without the background.
        tap(call, R.id.btn_incall_number_6, "the text hidden", () -> !shown(call, R.id.incall_text_view));
        assertEquals(R.drawable.text_disabled, icon(call, R.id.btn_incall_number_6));
        tap(call, R.id.btn_incall_number_6, "the text back", () -> shown(call, R.id.incall_text_view));
        assertFalse(shown(call, R.id.image_incall_textbackground));
    }

    /** The user turns the phone: the call view is made anew for the new configuration. */
    private static InCallActivity turn(InCallActivity call, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        call.recreate();
        // Waits until the current activity is a new instance, then returns that instance; the old
        // one must not be used again.
        waitFor("the turned call view", () -> myMMXtcApplication.getInstance().getCurrentActivity() != call);
        return (InCallActivity) myMMXtcApplication.getInstance().getCurrentActivity();
    }

    @Test
    public void g10_expandsAndCollapsesLandscapeMenus() {
        InCallActivity call = turn(callAndAnswer("4670100002", all()), "+land");
        assertFalse(shown(call, R.id.incall_extra_options));
        click(call, R.id.btn_incall_landscape_expand);
        assertTrue(shown(call, R.id.incall_extra_options));
        // Expanding also hides the expand button itself.
        assertFalse(shown(call, R.id.btn_incall_landscape_expand));
        click(call, R.id.btn_incall_landscape_collapse);
        assertFalse(shown(call, R.id.incall_extra_options));
    }

    @Test
    public void g11_showsDebugStatistics() {
        InCallActivity call = callAndAnswer("4670100002", all());
        click(call, R.id.btn_incall_debug_info);
        assertTrue(shown(call, R.id.view_incall_debug_stats));
        // The statistics view takes the place of the top menu until it is tapped.
        assertFalse(shown(call, R.id.incall_top_menu));
        waitFor("the stats", () -> text(call, R.id.label_incall_audio).equals("Audio: PCMU"));
        assertEquals("Video: VP8", text(call, R.id.label_incall_video));
        // The labels name the codecs the far side answered with in all(): PCMU audio, VP8 video
        // and T.140 text shown as RTT.
        assertEquals("Text: RTT", text(call, R.id.label_incall_text));
        click(call, R.id.view_incall_debug_stats);
        assertTrue(shown(call, R.id.incall_top_menu));
    }

    @Test
    public void g12_handsVideoWindowsAndRotationToEngine() {
        InCallActivity call = callAndAnswer("4670100002", all());
        Object window = engine("videoWindow");
        assertNotNull(window);
        assertEquals(0, (int) engine("rotation"));
        SurfaceView preview = call.findViewById(R.id.video_capture_surface);
        ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        assertEquals(preview, engine("previewWindow"));
        call = turn(call, "+land");
        assertEquals(90, (int) engine("rotation"));
        assertNotNull(engine("videoWindow"));
        // Rotation to landscape sets rotation 90 and gives the engine a new video window object.
        assertTrue(window != engine("videoWindow"));
    }

    @Test
    public void g14_sendsLocationOnEmergencyCall() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        InCallActivity call = callAndAnswer("112", all());
        LocationManager locations = (LocationManager) call.getSystemService(Context.LOCATION_SERVICE);
        // The latitude steps are 0.00005° (about 5.6 m) and then about 0.002° (about 220 m). Only
        // the first and third fixes are expected to be sent, as two INFO requests.
        double[] latitudes = {59.3293, 59.32935, 59.3313}; // the second fix lies within 50 m of the first
        for (int i = 0; i < latitudes.length; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitudes[i]);
            fix.setLongitude(18.0686);
            fix.setAccuracy(12);
            // Elapsed time is given in nanoseconds: fix i+1 is at (i+1) × 10 s.
            fix.setElapsedRealtimeNanos((i + 1) * 10_000_000_000L); // one fix each 10 s
            shadowOf(locations).simulateLocation(fix);
        }
        waitFor("the location INFOs", () -> sent("INFO").size() >= 2);
        List<String> infos = sent("INFO");
        // The wait accepts two or more INFOs, so this checks that the near fix added none.
        assertEquals(2, infos.size());
        assertTrue(infos.get(0).startsWith("INFO application/pidf+xml <?xml"));
        assertTrue(infos.get(0).contains("<gml:pos>59.3293 18.0686</gml:pos>"));
        // The PIDF timestamp must be UTC in ISO 8601 form, with optional fractional seconds.
        assertTrue(infos.get(0).matches(".*<timestamp>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?Z</timestamp>.*"));
        assertTrue(infos.get(1).contains("<gml:pos>59.3313 18.0686</gml:pos>"));
        // The label shows the float accuracy of the fixes, 12.0.
        assertEquals("Last location accuracy: 12.0", text(call, R.id.label_incall_last_sent_location_accuracy));
    }
}
