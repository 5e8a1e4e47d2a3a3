/*
 * Keeps the shared Core singleton in step with the activity lifecycle. Create and resume mark the
 * Core as foreground and tell CoreService to leave background. Pause does the reverse, dismisses
 * an open progress dialog and stops location updates. The listener a subclass supplies is added to
 * the Core on resume and removed on pause, and listenerAdded tracks whether it is registered.
 * Volume keys go straight to AudioManager, and a helper requests a sensor-driven orientation from
 * the tablet flag.
 */
package se.dalnetro.mymmxtc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreEventListener;
import se.dalnetro.mymmxtc.base.CoreService;
import se.dalnetro.mymmxtc.base.PermissionManager;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public class BaseActivity extends Activity {

    /**
     * Set by subclasses before onResume runs; while it is null, no listener is added or removed.
     */
    protected CoreEventListener listener;
    private boolean listenerAdded; // a pause with the screen off leaves the listener added


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getCore( ) != null) {
            Log.d( "myMMXtc", "BaseActivity.onCreate(): setIsBackground(false)" );
            getCore( ).setIsBackground( false );
            if (CoreService.getInstance( ) != null) {
                CoreService.getInstance( ).leaveBackground( );
            }
        }
    }

    @Override
    protected void onResume() {
        // Registers this activity as the application's current one before any Core work, even when
        // the Core is absent or has exited.
        myMMXtcApplication app = (myMMXtcApplication)getApplicationContext();
        if (app != null) {
            app.setCurrentActivity( this );
        }

        Core core = getCore();
        if ( core != null && !Core.isExited( ) ) {
            if (core.isBackground( )) {
                Log.d( "myMMXtc", "BaseActivity.onResume(): setIsBackground(false)" );
                core.setIsBackground( false );
                // The connection manager is told about re-entering the foreground only when the
                // Core was flagged as background, so a resume without a prior pause does not
                // trigger it.
                core.getConnectionManager( ).onEnterForeground( );
            }
            core.setScreenIsInactive( false );
            // Adds only when not already registered, so the Core holds at most one copy of this
            // listener from this activity.
            if ( listener != null && !listenerAdded ) {
                core.addEventListener( listener );
                listenerAdded = true;
            }
            // A progress dialog that onPause dismissed while it was still pending is shown again
            // here.
            if ( !core.isDialogDismissed( ) ) {
                core.restoreProgressDialog( );
            }

            if (CoreService.getInstance( )!=null) {
                CoreService.getInstance( ).leaveBackground( );
            }
            if (!Core.getInstance( ).getConnectionManager( ).isConnectionDown( )) {
                Core.getInstance( ).getConnectionManager( ).hideConnectionStatusBanner( );
            }

            if (PermissionManager.hasLocationPermissions( this )) {
                getCore( ).StartLocationUpdates( );
            }

        }
        super.onResume( );
    }

    @Override
    protected void onPause() {
        PowerManager powerManager =
            (android.os.PowerManager)getSystemService( Context.POWER_SERVICE );

        Core core = getCore();
        if ( core == null ) { // as onCreate and onResume, nothing to pause without a Core
            super.onPause( );
            return;
        }
        core.setScreenIsInactive( !powerManager.isScreenOn( ) );

        Log.d( "myMMXtc", "BaseActivity.onPause(): setIsBackground(true)" );
        core.setIsBackground( true );
        if ( !core.isDialogDismissed( ) ) {
            core.dismissProgressDialog( );
        }
        if (CoreService.getInstance( )!=null) {
            CoreService.getInstance( ).enterBackground( );
        }
        // With the screen off the listener stays registered, so Core events still reach this
        // activity; otherwise it is removed and onResume adds it back.
        if ( listener != null && !core.isScreenInactive( ) ) {
            core.removeEventListener( listener );
            listenerAdded = false;
        }
        getCore( ).stopLocationUpdates( );
        super.onPause();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d( "myMMXtc", "BaseActivity.onDestroy()" );
        // Removes a listener left registered by a screen-off pause, or one added with no later
        // pause.
        if ( listenerAdded ) {
            getCore( ).removeEventListener( listener );
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                AudioManager audioMgr = (AudioManager)myMMXtcApplication.getContext( ).getSystemService( myMMXtcApplication.AUDIO_SERVICE );

                if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    audioMgr.adjustVolume(AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_PLAY_SOUND);
                } else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    audioMgr.adjustVolume(AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_PLAY_SOUND);
                }
                // Consumes both volume keys so the default key handling does not also act on them;
                // other keys go to the superclass.
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public Core getCore() {
        return Core.getInstance();
    }

    /**
     * Applies the screen orientation setting for tablet (landscape) or
     * non-tablet (portrait) layout.
     *
     * @return true if the current orientation differs from the applied
     *         setting; false otherwise.
     */
    protected boolean applyDeviceSpecificOrientation() {
        // Example: a tablet currently in portrait gives true, because landscape is then requested;
        // a phone in portrait gives false.
        boolean result;
        if ( getCore( ).isTablet( ) ) {
            result = !getCore( ).isLandscape( );
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
        } else {
            result = getCore( ).isLandscape( );
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
        }
        return result;
    }

}
