/*
 * Drives the dialer tab of the main menu after logging in as alice. Key taps and long presses
 * build the number, the erase key deletes by tap or by hold, and the audio and video toggles
 * change the outgoing INVITE. A blank entry starts no call. Every test opens the dialer first;
 * call() then types a number, taps Call, waits for the INVITE the far side records, and hangs up
 * before handing that INVITE back for checking.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import se.dalnetro.mymmxtc.activity.CallingActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;

public class DialerTest extends AppRun {

    private MainMenuActivity menu;

    private void openDialer() {
        menu = loginAs("alice", "secret");
        click(menu, R.id.image_mainmenu_dialer);
    }

    /** Types the number, taps Call and returns the INVITE the far side gets; then cancels the call. */
    private String call(String number) {
        type(menu, R.id.edit_dialer_address, number);
        click(menu, R.id.btn_ui_dialer_call);
        CallingActivity calling = next(CallingActivity.class);
        // last() is read only once it starts with INVITE, so the string returned is the INVITE and
        // not an earlier message.
        waitFor("the INVITE", () -> last().startsWith("INVITE"));
        String invite = last();
        click(calling, R.id.btn_calling_hangup);
        // Destroys the calling screen after hang-up, as the system would for a finished activity,
        // before the test's next step or next call.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(calling);
        return invite;
    }

    @Test
    public void c1_typesDigitsAndSigns() {
        openDialer();
        int[] keys = {R.id.btn_ui_dialer_4, R.id.btn_ui_dialer_6, R.id.btn_ui_dialer_star, R.id.btn_ui_dialer_block, R.id.btn_ui_dialer_0};
        // Worked case: long-pressing 0 first gives "+", the taps give "46*#0", then long-pressing
        // star adds "," and long-pressing the # key adds ";", so the field reads "+46*#0,;".
        menu.findViewById(R.id.btn_ui_dialer_0).performLongClick();
        for (int key : keys) {
            click(menu, key);
        }
        menu.findViewById(R.id.btn_ui_dialer_star).performLongClick();
        menu.findViewById(R.id.btn_ui_dialer_block).performLongClick();
        assertEquals("+46*#0,;", text(menu, R.id.edit_dialer_address));
    }

    @Test
    public void c2_erasesByTapAndHold() {
        openDialer();
        EditText address = menu.findViewById(R.id.edit_dialer_address);
        // With the caret at the end of "1234567", a tap erases the character before it and leaves
        // "123456".
        address.setText("1234567");
        address.setSelection(7);
        click(menu, R.id.btn_ui_dialer_erase);
        assertEquals("123456", address.getText().toString());
        // A selection is erased whole: removing "23" from "123456" leaves "1456" with the caret at
        // the selection's start, 1.
        address.setSelection(1, 3);
        click(menu, R.id.btn_ui_dialer_erase);
        assertEquals("1456", address.getText().toString());
        assertEquals(1, address.getSelectionStart());
        View erase = menu.findViewById(R.id.btn_ui_dialer_erase);
        address.setSelection(4);
        // Holding the key down with the caret at 4 must keep erasing on its own until the field is
        // empty.
        erase.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor("erasing to repeat", () -> address.getText().length() == 0);
        erase.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle(); // the lift's own tap
        address.setText("12");
        address.setSelection(2);
        erase.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        erase.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0)); // the list takes the gesture
        // After a cancelled press, 800 ms must pass with "12" intact: no repeat may fire once the
        // gesture is taken away.
        long end = System.currentTimeMillis() + 800;
        waitFor("the first repeat's time to pass", () -> System.currentTimeMillis() > end);
        assertEquals("12", address.getText().toString());
    }

    @Test
    public void c3_audioOffForMyCalls() {
        openDialer();
        click(menu, R.id.btn_ui_dialer_audio_toggle);
        assertEquals("INVITE sip:0701234567@127.0.0.1 audio=false video=true", call("0701234567").substring(0, 54));
    }

    @Test
    public void c4_videoOffForMyCalls() {
        openDialer();
        click(menu, R.id.btn_ui_dialer_video_toggle);
        assertEquals("INVITE sip:0701234567@127.0.0.1 audio=true video=false", call("0701234567").substring(0, 54));
    }

    @Test
    public void c5_placesCallFromDialer() {
        openDialer();
        type(menu, R.id.edit_dialer_address, "  ");
        click(menu, R.id.btn_ui_dialer_call);
        // Drains every activity start the tap caused; none may target a component whose name
        // contains "Calling".
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse("an empty number starts no call", String.valueOf(i.getComponent()).contains("Calling"));
        }
        // The 31-character prefix covers only the request line. The one-digit entry "5" is
        // expected to reach sip:4670100002, while a full number is dialled as typed.
        assertEquals("INVITE sip:4670100002@127.0.0.1", call("5").substring(0, 31));
        assertEquals("INVITE sip:0701234567@127.0.0.1", call("0701234567").substring(0, 31));
    }
}
