/*
 * Shows the full-screen incoming-call prompt and drives the ringing until the call is answered,
 * declined, cancelled or times out. onCreate shows the caller parsed from the "address" extra and
 * wires the answer and decline buttons. It also sets up a core listener for remote cancellation
 * and a ringing timeout that declines. onResume starts the alert: a ring sound that depends on the
 * ringer mode, and a 500 ms timer that toggles the camera flash and the vibrator. Answer, decline,
 * cancellation and onDestroy all go through Cleanup, which sets the static aborted flag, cancels
 * the timeout and calls stopAlert to release every alert resource.
 */
package se.dalnetro.mymmxtc.activity;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.androidwear.AndroidWearInterface;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreEventListener;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.base.MmxNotificationManager;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public class IncomingCallActivity extends BaseActivity {
	
	
	/**
	 * Static, so it is shared by every instance; onCreate resets it to false and Cleanup sets it
	 * to true, and the alert tick and FlashTick check it to stop toggling.
	 */
	private static boolean aborted = false;
	/**
	 * Legacy camera, used only below API 23; the alert tick opens it on first use and stopAlert or
	 * an aborted FlashTick releases it.
	 */
	private Camera camera = null;
    private Timer alertTimer = null;
    private Timer timeoutTimer = null;
    private Vibrator vibrator = null;
    /**
     * Flips on each 500 ms tick, so one tick starts a vibration and the next cancels it.
     */
    private boolean vibratorSwitch = false;
    /**
     * When applyDeviceSpecificOrientation reports a change, onCreate skips all setup and onResume
     * skips the alert.
     */
    private boolean didChangeOrientation = false;
    /**
     * Shared by both buttons so only the first tap on either one acts.
     */
    private boolean actionPerformed = false;
    private MediaPlayer player = null;
    /**
     * Created with the activity, so the timeout's decline is posted from the Timer thread back to
     * the thread that built the activity.
     */
    private Handler timeoutHandler = new Handler();
    /**
     * Torch state on API 23 and later, where the torch is switched through CameraManager and its
     * state is tracked here instead of read back.
     */
    private boolean flashIsOn = false;
    private String startedFromBackground = "false";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incomingcall_activity);
        aborted = false;
        // If screen is locked, make it possible to unlock screen when this activity is displayed
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        Window window = getWindow();
        // The keyguard flags are added only while the device is locked, but the screen is kept on
        // in every case.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        didChangeOrientation = applyDeviceSpecificOrientation();
        if (!didChangeOrientation) {
	        TextView fromLabel = (TextView)findViewById(R.id.label_incomingcall_from);
	        // The launching intent must carry the caller's "From" header as a String extra named
	        // "address".
	        String incomingAddress = (String) getIntent().getExtras().get("address");
	        String from = parseIncomingAddress(incomingAddress);
	        fromLabel.setText(from);
	        AndroidWearInterface.showNotification(getString(R.string.label_incoming_call), from, 1);
	        
	        findViewById(R.id.btn_incomingcall_answer).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!actionPerformed) {
						actionPerformed = true;
						answer();
					}
				}
			});
	        findViewById(R.id.btn_incomingcall_decline).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!actionPerformed) {
						actionPerformed = true;
						decline();		
					}
				}
			});
	        // Both callbacks post to the core's UI handler, so the cleanup and finish run on that
	        // handler's thread.
	        listener = new CoreEventListener() {
				@Override
				public void onIncomingCallCancelled() {
					Core.getInstance().getUiHandler().post(new Runnable() {
						@Override
						public void run() {
							incomingCallCancelled();
						}
					});
				}
				@Override
				public void onCallClosed() {
					Core.getInstance().getUiHandler().post(new Runnable() {
						@Override
						public void run() {
							incomingCallCancelled();
						}
					});
				}
			};
	        // First run comes after getRingingTimeout() seconds (for example 30 gives 30000 ms),
	        // then every 1000 ms; the first decline runs Cleanup, which cancels this timer.
	        timeoutTimer = new Timer();
	        timeoutTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					timeoutHandler.post(new Runnable() {
						@Override
						public void run() {
							decline();
						}
					});
				}
			}, getCore().getRingingTimeout()*1000, 1000);
	        
        }
    }
	
    @Override
    protected void onResume() {
    	super.onResume();
        if (!didChangeOrientation) {
	        // If the call is already gone when the screen comes up, the alert is skipped and the
	        // screen closes.
	        if (getCore().isCallNull()) { //The remote side hung up
	        	incomingCallCancelled();
	        } else {
		        try {
		            // A failure while starting the sound, vibrator or flash is only logged, so the
		            // prompt stays usable.
		            startAlert();
		        } catch (Exception e) {
		        	Log.w("myMMXtc", "Caught exception starting alerter:", e);
		        }
	        }
        }
    }
    @Override
    protected void onPause() {
    	super.onPause();
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Ensures alerts stop and timers are cancelled even when the activity is destroyed without
    	// a button press.
    	Cleanup();
    }
    
    
    /**
     * @return The caller ID to show, built from a "From" header string.
     * If the header contains a quoted display name, that name is used, otherwise the whole header.
     * If the SIP address matches a contact, the contact's image is shown.
     */
    public String parseIncomingAddress(String headerFrom) {
    	
    	String name = headerFrom;

	    // Example: "\"Alice\" <sip:100@host>" gives name "Alice"; with only one quote, p1 is -1
	    // and the whole header stays as the name; an empty pair "" also leaves the whole header.
	    if (headerFrom.contains("\"")) {
	        // Extract the name
	        int p0 = headerFrom.indexOf('\"');
	        int p1 = headerFrom.indexOf('\"', p0+1);
	        if ((p0 >= 0) && (p1 > 0)) {
	            if (p1 - p0 > 1) {
	                name = (String)(headerFrom.subSequence(p0 + 1, p1));
	            }
	        }
	    }

	    String from = headerFrom;
	    // Takes the text between the first '<' and the first '>', so "\"Alice\" <sip:100@host>"
	    // gives "sip:100@host"; the first '<' must come before the first '>'.
	    if (headerFrom.contains("<") && headerFrom.contains(">")) {
	        // Extract the SIP address
	        int p0 = headerFrom.indexOf('<');
	        int p1 = headerFrom.indexOf('>');
	        from = headerFrom.substring(p0 + 1, p1);
	    }
	    // A negative index means no contact has this address, and then the layout's default image
	    // stays.
	    int p = Contacts.containsAddress(from);
	    if (p >= 0) {
		    ContactItem contact = Contacts.getContact(p);
	        String url = contact.getImageUrl();
	        
	        // The contact image replaces the default only when the image cache returns a bitmap
	        // for its URL.
	        Bitmap bmp = ImageList.getImage(url);
			if (bmp != null) {

				ImageView image = (ImageView)findViewById(R.id.image_incomingcall_image);
				image.setImageBitmap(bmp);
			}
		    
		    if(name == null) {
			    name = contact.getDisplayName();
		    }
		    
	    }
	    
	    String sipPrefix= Core.getInstance().getSipPrefix();
	    if(name == null && from.contains(sipPrefix)) {
	    	// split treats the prefix as a regular expression and keeps the text after its first
	    	// match.
	    	name = from.split(sipPrefix)[1];
	    }
        
	    return name;
    }
    
    /**
     * Stops the ring alert
     */
    public synchronized void stopAlert() {
	    // The listener is removed first so a late cancellation callback cannot start another
	    // cleanup.
	    if (listener != null) {
	    	Core.getInstance().removeEventListener(listener);
	    }
        if (alertTimer != null) {
            alertTimer.cancel();
            alertTimer.purge();
            alertTimer = null;
        }
        // Below API 23 the legacy camera is stopped and released; from 23 on, the torch of the
        // first camera id is switched off whether or not flashIsOn says it is lit.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) { //23
			if (camera != null) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		} else {
			try {
				CameraManager cameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
				boolean isFlashAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

				if (isFlashAvailable) {
					String cameraId = cameraManager.getCameraIdList()[0];
					cameraManager.setTorchMode(cameraId, false);
				}

				flashIsOn = false;

			} catch (CameraAccessException e) {
				Log.w("myMMXtc", "Caught exception setting flash OFF: " + e.getMessage());
			}
		}
        if(vibrator != null) {
        	vibrator.cancel();
        	vibrator = null;
        }
        // Stop, reset and release in that order, then drop the reference so a later startAlert
        // creates a fresh player.
        if(player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
    }
    
    
    /**
     * Called from the alert tick under the activity's lock; each call flips the light, so at 500
     * ms ticks it is lit for 500 ms and dark for 500 ms.
     */
    public void FlashTick(){
	    boolean hasCameraFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	    if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
		    if (!aborted) {
			    if (camera != null) {
				    
				    if (hasCameraFlash) {
					    
					    Camera.Parameters parameters = camera.getParameters();
					    
					    if (!aborted) {
						    // The legacy API has no torch toggle, so the current flash mode is
						    // read and the opposite mode set, with the preview started or stopped
						    // to match.
						    if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
							    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							    camera.setParameters(parameters);
							    camera.stopPreview();
						    } else {
							    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							    camera.setParameters(parameters);
							    camera.startPreview();
						    }
					    }
				    }
			    }
		    }
		    // Kill the camera when told to
		    if (aborted) {
			    if (camera != null) {
				    camera.release();
				    camera = null;
			    }
		    }
	    }
	    else {
		    
		    CameraManager cameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
		    if (hasCameraFlash) {
			    if (!aborted) {
				    // Both branches use the first camera id, the same one stopAlert turns off.
				    if (flashIsOn) {
					    try {
						    String cameraId = cameraManager.getCameraIdList()[0];
						    cameraManager.setTorchMode(cameraId, false);
						    flashIsOn = false;
					    } catch (CameraAccessException e) {
						    Log.w("myMMXtc", "Caught exception setting flash OFF: " + e.getMessage());
					    }
				    } else {
					    try {
						    String cameraId = cameraManager.getCameraIdList()[0];
						    cameraManager.setTorchMode(cameraId, true);
						    flashIsOn = true;
					    } catch (CameraAccessException e) {
						    Log.w("myMMXtc", "Caught exception setting flash ON: " + e.getMessage());
					    }
				    }
			    }
		    }
	    }
    }
    
    /**
     * Starts the ring sound and the thread that
     * switches the camera flash and the vibrator on and off.
     */
    public void startAlert() {
      
      final Settings settings = Core.getInstance().getSettings();
      vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
      
      AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
      int ringerMode = audioManager.getRingerMode();
      // Only RINGER_MODE_NORMAL plays the ring signal; vibrate and silent modes only log, while
      // the vibrator and flash timer below start in every mode.
      switch(ringerMode) {
	      case AudioManager.RINGER_MODE_VIBRATE:
		      Log.d("myMMXtc", "Device is in vibrate mode, don't play ringsignal.");
		      break;
	      case AudioManager.RINGER_MODE_NORMAL:
		      {
			      // A player left from an earlier onResume is released before a new one is
			      // created, so two ring signals never overlap.
			      if (player != null) {
				      player.stop();
				      player.reset();
				      player.release();
			      }
			      player = MediaPlayer.create(this, R.raw.ringsignal);
			      player.setLooping(true);
			      player.start();
		      }
		      break;
	      case AudioManager.RINGER_MODE_SILENT:
		      Log.d("myMMXtc", "Device is in silent mode, don't play ringsignal.");
		      break;
      }
      
      // Cancels a timer left from an earlier onResume so only one toggling timer runs.
      if (alertTimer != null) {
          alertTimer.cancel();
          alertTimer.purge();
      }
      alertTimer = new Timer();
      // Ticks start at once and repeat every 500 ms until Cleanup cancels the timer. A tick holds
      // the activity's lock, as stopAlert does, so stopAlert waits for a tick in progress and a
      // later tick finds aborted set and the vibrator gone.
      alertTimer.schedule(new java.util.TimerTask() {
              @Override
              public void run() {
                  // Checked before taking the lock so ticks after Cleanup return without waiting.
                  if (aborted) {
                      return;
                  } else synchronized (IncomingCallActivity.this) {
                      if (settings.isUseFlash() && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                          boolean isFlashEnabled;
                          if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                              try {
                                  // The camera is opened lazily on the first tick and kept open
                                  // across ticks.
                                  if (camera == null) {
                                      camera = Camera.open();
                                  }
                              } catch (Exception e) {
                                  Log.w("myMMXtc", "Caught exception when opening camera: ", e);
                              }
                              if (camera != null) {
                                  Camera.Parameters parameters = camera.getParameters();
                                  if (parameters != null && parameters.getFlashMode() != null) {
                                      // The flash is usable unless the only supported mode is "off"
                                      List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                                      // Example: modes ["off"] give false, ["off","torch"] give
                                      // true, and a null or empty list gives false.
                                      isFlashEnabled = supportedFlashModes != null && !supportedFlashModes.isEmpty()
                                              && (supportedFlashModes.size() != 1 || !supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF));
                                  } else {
                                      isFlashEnabled = false;
                                  }
                              } else {
                                  // If the camera could not be opened this is true, but FlashTick
                                  // then does nothing because camera is null.
                                  isFlashEnabled = true;
                              }
                          } else {
                              // From API 23 the flash runs only when the CAMERA permission has
                              // been granted.
                              isFlashEnabled = ContextCompat.checkSelfPermission(myMMXtcApplication.getContext(),
                                      Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                              Log.d("myMMXtc", "Flash: hasCameraFlash=true, isEnabled=" + isFlashEnabled);
                          }
                          if (isFlashEnabled) {
                              FlashTick();
                          }
                      }

                      if (vibrator != null) {
                          if (vibratorSwitch) {
                              vibratorSwitch = false;
                              vibrator.cancel();
                          } else {
                              vibratorSwitch = true;
                              // Pattern {0, 250, 250} means no delay, 250 ms on, 250 ms off, and
                              // -1 plays it once; with cancel on alternate ticks the phone buzzes
                              // once a second.
                              long[] pattern = {0, 250, 250};
                              vibrator.vibrate(pattern, -1);
                          }
                      }
                  }
              }
          }, 0, 500);

    }

    /**
     * Stops any ongoing alerts (alert sound, vibrator and camera light off)
     */
    public void Cleanup() {
        // Set first so pending alert ticks return early before stopAlert tears down their
        // resources.
        aborted = true;
        
        if (timeoutTimer != null) {
        	timeoutTimer.cancel();
        	timeoutTimer = null;
        }
        stopAlert();
        MmxNotificationManager.cancelNotification(myMMXtcApplication.getContext());
    }
    
    
    public void incomingCallCancelled() {
    	Cleanup();
    	finish();
    }
    
    public void answer() {
    	Cleanup();
        // Cleanup runs before answering so the ring and vibration are stopped when the call
        // connects; InCallActivity is started after this screen finishes.
        Core.getInstance().answerCall();
        finish();
        
    	Intent intent = new Intent().setClass(this, InCallActivity.class);
		startActivity(intent);    
    }
    
    public void decline() {
        Cleanup();
        // The wakelock is released before the core is told to decline.
        Core.getInstance().releaseWakelock();
        Core.getInstance().declineCall();
        finish();
    }
    
    /**
     * Back is ignored so the call can only be answered, declined, cancelled remotely or time out.
     */
    @Override
    public void onBackPressed() {
        // Don't allow going back
    }
    

}
