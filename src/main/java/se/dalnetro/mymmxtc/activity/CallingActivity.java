/*
 * Shows an outgoing call in progress and drives it with java.util.Timer tasks. After 250 ms it
 * asks the Core to place the call; meanwhile it animates dots, toggles a ringback tone and arms a
 * two-minute timeout. An answer opens InCallActivity. A decline or timeout stops the ringback,
 * then blinks a status message for about five seconds before finishing with RESULT_CANCELED. Timer
 * tasks run off the UI thread, so label updates and ringback playback are posted to the Handler.
 */
package se.dalnetro.mymmxtc.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreEventListener;
import se.dalnetro.mymmxtc.base.ImageList;

public class CallingActivity extends CallBaseActivity {

    /**
     * statusTimer is non-null only while a status message is blinking.
     */
    private Timer statusTimer = null;
    private Timer timeoutTimer = null;
    private Timer dotTimer = null;
    private Timer callTimer = null;
    private Timer ringbackTimer = null;

    private MediaPlayer player = null;
    private String statusText = "";
    private int statusBlinkCounter = 0;
    /**
     * The dot count shown next cycles 1, 2, 3, 0, so the label shows one to three dots and then
     * goes blank.
     */
    private int numberOfDots = 1;
    /**
     * Set by the timeout task so that startStatusDisplay shows the no-answer text instead of its
     * argument.
     */
    private boolean didTimeout = false;
    /**
     * Created in the field initialiser on the UI thread, so runnables posted to it run there.
     */
    private Handler handler = new Handler( );

    private CoreEventListener ringingListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.calling_activity );

        if (getCore( ).isTablet( )) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        View hangup = findViewById( R.id.btn_calling_hangup );
        hangup.setOnClickListener( new View.OnClickListener( ) {

            @Override
            public void onClick(View v) {
                abortCall();
            }
        });

        ImageView contactImage = (ImageView)findViewById( R.id.image_calling_image );
        TextView labelAddress = (TextView)findViewById( R.id.label_calling_address );

        String address = getIntent( ).getStringExtra( "address" );
        int messageNumber = getIntent( ).getIntExtra( "messageNumber", 0 );

        String prefix = Core.getInstance( ).getSipPrefix( );
        // For an unknown address the part after the prefix is shown, e.g. "sip:1234@d" split on
        // "sip:" displays "1234@d".
        int contact = Contacts.containsAddress( address );
        if (contact >= 0) {
            ContactItem ci = Contacts.getContact( contact );
            Bitmap bi = ImageList.getImage( ci.getImageUrl( ) );
            if (bi != null) {
                contactImage.setImageBitmap( bi );
            }
            labelAddress.setText( ci.getDisplayName( ) );
        } else {
            if (address.contains( prefix )) {
                address = address.split( prefix )[1];
            }
            labelAddress.setText( address );
        }

        // After 120000 ms with no answer or decline, the call is ended and the no-answer status
        // starts blinking.
        timeoutTimer = new Timer( );
        timeoutTimer.schedule( new TimerTask( ) {

            @Override
            public void run() {
                didTimeout = true;
                Core.getInstance( ).terminateCall( );
                startStatusDisplay( null );
            }
        }, 120000 );

        dotTimer = new Timer( );
        // First tick at 350 ms, then every 350 ms until startStatusDisplay or onDestroy cancels
        // it.
        dotTimer.scheduleAtFixedRate( new TimerTask( ) {

            @Override
            public void run() {
                String dots = "";
                for (int i=0; i<numberOfDots; i++)
                    dots += ".";
                updateTextStatus( dots, Color.BLACK);
                numberOfDots++;
                if (numberOfDots >= 4)
                    numberOfDots = 0;
            }
        }, 350, 350 );

        // Same normalisation as CallBaseActivity.call, done again because the display step above
        // may have removed the prefix.
        String sipAddr = address;
        if (!sipAddr.startsWith( prefix ))
            sipAddr = prefix+sipAddr;
        if (!sipAddr.contains( "@" ))
            sipAddr = sipAddr + "@" + Core.getInstance( ).getDomain( );

        final String finAddress = sipAddr;
        callTimer = new Timer( );
        // If the Core refuses the call, canCall is re-enabled and the decline path runs with code
        // -1, which shows the generic failure text.
        callTimer.schedule( new TimerTask( ) {

            @Override
            public void run() {
                if (!getCore( ).call( finAddress, messageNumber )) {
                    getCore( ).enableCanCall( );
                    onCallDeclined( -1 );
                }
            }
        }, 250 );

        ringbackTimer = new Timer( );
        // Every 1250 ms the task alternates: with no player it creates and starts the ringback,
        // otherwise it stops and releases it, so the tone restarts every 2.5 s.
        ringbackTimer.schedule( new TimerTask( ) {

            @Override
            public void run() {
                handler.post(new Runnable( ) {

                    @Override
                    public void run() {

                        if (player == null) {
                            try {
                                player = MediaPlayer.create(
                                    CallingActivity.this, R.raw.ringback);
                                if (player != null) {
                                    player.start( );
                                }
                            } catch (Exception e) {
                                Log.w( "myMMXtc", "Caught exception creating player for ring signal:", e );
                            }
                        } else {
                            stopRingback( );
                        }
                    }
                });
            }
        }, 250, 1250 );

        ringingListener = new CoreEventListener() {
            @Override
            public void onOutgoingCallRinging() {
            }
        };
        // Registered separately from the inherited listener and removed in onDestroy; its ringing
        // callback does nothing.
        getCore().addEventListener(ringingListener);
    }

    @Override
    protected void onPause() {
        super.onPause( );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy( );
        // Cancelling the four call timers stops further ticks, and stopRingback releases a player
        // left playing.
        ringbackTimer.cancel( );
        callTimer.cancel( );
        timeoutTimer.cancel( );
        dotTimer.cancel( );
        stopRingback( );
        if (ringingListener!=null) {
            getCore().removeEventListener( ringingListener );
            ringingListener = null;
        }
    }

    /**
     * Releases the player at most once and sets it to null, so the next ringback tick creates a
     * fresh one.
     */
    public void stopRingback() {
        // ******** Stop ringing sound ********
        if (player != null) {
            player.stop( );
            player.reset( );
            player.release( );
            player = null;
        }
    }

    public void call() {
        String address = getIntent( ).getStringExtra( "address" );
        String prefix = Core.getInstance( ).getSipPrefix( );
        String sipAddr = address;
        if (!sipAddr.startsWith( prefix ))
            sipAddr = prefix+sipAddr;
        if (!sipAddr.contains( "@" ))
            sipAddr = sipAddr + "@" + Core.getInstance( ).getDomain( );

        getCore( ).call( sipAddr );
    }

    @Override
    public void onCallAnswered() {
        // Finishes with RESULT_OK before opening InCallActivity, so the caller's activity result
        // reports success.
        getCore( ).setIsInsideCallView( true );
        setResult( RESULT_OK, null );
        finish( );
        startActivity( new Intent( ).setClass(
            this, InCallActivity.class ) );
    }

    @Override
    public void onCallAborted() {
        ringbackTimer.cancel( );
        ringbackTimer.purge( );
        stopRingback( );
        if (statusTimer != null) {
            statusTimer.cancel( );
            statusTimer = null;
            statusText = "";
        }
        setResult( RESULT_CANCELED, null );
        finish( );
    }

    public void startStatusDisplay(String string) {
        // ******** Stop timeout and dot animation ********
        timeoutTimer.cancel( );
        dotTimer.cancel( );

        statusText = didTimeout ? getString( R.string.code_call_no_answer) : string;

        // ******** Start blinking status display ********
        statusBlinkCounter = 10;
        statusTimer = new Timer( );
        statusTimer.scheduleAtFixedRate( new TimerTask( ) {

            @Override
            public void run() {

                // Counter 10 at 500 ms per tick: ticks 10 down to 4 alternate black on even counts
                // and near-transparent on odd ones, ticks 3 to 0 stay black, and the tick at 0,
                // about 5 s in, finishes the activity.
                if (statusBlinkCounter < 4)
                    updateTextStatus( statusText, Color.BLACK);
                else if (statusBlinkCounter % 2 == 0)
                    updateTextStatus( statusText, Color.BLACK);
                else
                    updateTextStatus( statusText, 0x11000000);

                if (statusBlinkCounter <= 0 && statusTimer != null) {
                    statusTimer.cancel( );
                    statusTimer = null;
                    statusText = "";
                    setResult( RESULT_CANCELED, null );
                    finish( );
                }
                statusBlinkCounter--;
            }
        }, 0, 500 );
    }

    /**
     * Posts to the Handler because timer threads call this method, and they must not touch views.
     */
    public void updateTextStatus(final String s, final int color) {
        handler.post( new Runnable( ) {

            @Override
            public void run() {
                TextView t = (TextView) findViewById( R.id.label_calling_status);
                t.setTextColor( color );
                t.setText( s );
            }
        });
    }

    @Override
    public void onCallDeclined(int statusCode) {
        ringbackTimer.cancel( );
        ringbackTimer.purge( );
        stopRingback( );

        String responseText;
        // SIP response codes map to message strings; -1 from a refused call, and any code not
        // listed, show the generic failure text.
        switch(statusCode) {
            case 404:   responseText = getString( R.string.code_call_not_found ); break;
            case 408:   responseText = getString( R.string.code_call_no_answer ); break;
            case 480:   responseText = getString( R.string.code_call_unavailable ); break;
            case 484:   responseText = getString(R.string.code_call_address_incomplete ); break;
            case 486:   responseText = getString(R.string.code_call_busy ); break;
            case 501:   responseText = getString(R.string.code_call_not_implemented ); break;
            case 503:   responseText = getString(R.string.code_call_service_unavailable ); break;
            default:    responseText = getString(R.string.code_call_failed ); break;
        }
        startStatusDisplay( responseText );
    }

    /**
     * Empty override: the back key does nothing here, so the screen ends only through hang-up,
     * answer, decline or timeout.
     */
    @Override
    public void onBackPressed() {

    }
}
