/*
 * Drives an alert pattern from a Timer thread, toggling the camera torch and a short vibration on
 * every tick. start schedules tick at a fixed rate, tick calls whichever toggles are enabled, and
 * stop cancels the timer and releases the camera and vibrator; the camera is opened lazily on the
 * first flash tick.
 */
package se.dalnetro.mymmxtc.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Vibrator;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceAlerter {

	private Timer timer = null;
	private Camera camera = null;
	private Vibrator vibrator = null;
	private boolean shouldVibrate = false;
	private boolean shouldFlash = false;
	private boolean vibratorSwitch = false;
	
	public DeviceAlerter(boolean shouldVibrate, boolean shouldFlash) {
		this.shouldVibrate = shouldVibrate;
		this.shouldFlash = shouldFlash;
	}
	
	@SuppressWarnings("deprecation")
	private void flashTick() {
		if (myMMXtcApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			//flash is present
			try {
			    if (camera == null) {
			            camera = Camera.open();
			    }
			} catch (Exception e) { 
			    Log.w("myMMXtc", "Caught exception when opening camera: ", e);
			 }
		} 
		
		Parameters p = null;
	    if (camera != null) p = camera.getParameters();
	    boolean flashPresent = true;
	    // Flash counts as usable only when a flash mode is reported and the supported modes hold
	    // more than a lone off mode.
	    if (p == null || p.getFlashMode() == null) flashPresent = false;
	    else if (p != null) {
	        List<String> modes = p.getSupportedFlashModes();
	        if (modes == null || modes.isEmpty() || (modes.size() == 1 && modes.get(0).equals(Parameters.FLASH_MODE_OFF))) {
	                flashPresent = false;
	        }
	    }
	    if (flashPresent) {
	        // Each tick flips the torch, so with a 500 ms period it is on for 500 ms and off for
	        // the next 500 ms.
	        if (p.getFlashMode().equals(Parameters.FLASH_MODE_TORCH)) {
	            p.setFlashMode(Parameters.FLASH_MODE_OFF);
	            camera.setParameters(p);
	            camera.stopPreview();
	        } else {
	            p.setFlashMode(Parameters.FLASH_MODE_TORCH);
	            camera.setParameters(p);
	            camera.startPreview();
	        }
	    }
	}
	
	private void vibratorTick() {
		if (vibrator != null) {
			if (vibratorSwitch) {
				vibratorSwitch = false;
				vibrator.cancel();
			} else {
				vibratorSwitch = true;
				// Pattern: wait 0 ms, vibrate 250 ms, pause 250 ms; repeat index -1 plays it once,
				// and the next tick cancels it.
				long[] pattern = {0, 250, 250};
				vibrator.vibrate(pattern, -1);
			}
		}
	}
	
	// Synchronized with stop(): a tick that runs after stop() touches no camera or vibrator.
	private synchronized void tick() {
		if (timer == null) return;
		if (shouldFlash) flashTick();
		if (shouldVibrate) vibratorTick();
	}
	
	public void start(int delay, int period) {
		// Stopping first ends the old timer and releases the camera before a new timer is made.
		if (timer != null) stop();
		
		// Reset so the first vibrator tick always starts a vibration.
		vibratorSwitch = false;
		
		vibrator = (Vibrator) myMMXtcApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
		
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				tick();
			}
			
		}, delay, period);
	}
	
	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		
		if (camera != null) {
			// Releasing the camera lets other apps open it; a flash tick after the next start
			// reopens it.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
	}
	
}
