/*
 * Splash screen that reuses LoginActivity's login flow to sign in automatically. initView shows
 * the layout, initialises the application and posts execute to the main thread, and a double tap
 * or long press also calls execute, so it can run more than once. execute migrates credentials and
 * some settings from the old client's default shared preferences the first time, then either posts
 * autoLogin when a valid login is stored or opens LoginActivity. autoLogin falls back to
 * LoginActivity whenever login returns false.
 */
package se.dalnetro.mymmxtc.activity;

import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.Timer;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public class SplashScreenActivity extends LoginActivity {
    private GestureDetector gestureDetector;
    /**
     * Cancelled and dropped by both execute and onDestroy.
     */
    private Timer loginTimer;
    /**
     * A no-argument Handler binds to the creating thread's looper, so posted work runs later on
     * that same thread rather than inline.
     */
    private Handler loginHandler = new Handler();
    
    @Override
    public void initView() {
		setContentView(R.layout.splashscreen_activity);
		myMMXtcApplication.getInstance().init();
		
		gestureDetector = new GestureDetector(this, new GestureListener());
		
        //Setup autologin
        loginTimer = new Timer();
        // Posting instead of calling execute directly lets initView return before login work
        // begins.
        loginHandler.post(new Runnable(){
        	@Override
        	public void run() {
        		execute();
        	 }
        });
		
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// All touches go to the detector, whose listener turns a double tap or long press into an
    	// immediate execute.
    	return gestureDetector.onTouchEvent(event);
    }
    
   
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        if (loginTimer != null)
        {
			//Remove delayed post.
	    	loginTimer.cancel();
	    	loginTimer.purge();
	    	loginTimer = null;
        }
    }
    
    public void execute() {
        //Remove delayed post.
    	if (loginTimer != null)
    	{
	    	loginTimer.cancel();
	    	loginTimer.purge();
    	}
    	
    	loginTimer = null;
 
    	
    	// Migrate settings stored by the old client
    	if(!Preferences.get("hasCheckedOldSettings", false)) {
    		// The flag is stored before migrating, so the old-client check runs at most once even
    		// when no old credentials exist.
    		Preferences.put("hasCheckedOldSettings", true);
    		
        	final String oldusername = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("xmlrpc_username", "");
        	final String oldpassword = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("xmlrpc_password", "");
        	Boolean oldUseAudio = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_use_audio_key", false);
        	Boolean oldUseFlashlight = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("use_flashlight", false);
        	Integer oldTextColor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("pref_text_color", -1);
        	String tempString = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("pref_font_size_list", "");
        	// Stays -1 when the stored font size is empty or not a number, which marks it as
        	// absent below.
        	Integer oldFontSize = -1;
        	
        	try {
        		oldFontSize = Integer.parseInt(tempString);
        	} catch (Exception e) {
        		
        	}
        	
        	Integer oldMinMediaPort = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("pref_media_port_min_key", -1);
        	Integer oldMaxMediaPort = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("pref_media_port_max_key", -1);
        	
        	// Migration happens only when both the old username and password are non-empty;
        	// otherwise the other values read above are discarded.
        	if(!oldusername.isEmpty() && !oldpassword.isEmpty()) {
        		Log.d("myMMXtc", "Found settings from old client: useAudio=" + oldUseAudio + ", useFlashlight=" + oldUseFlashlight 
    			+ ", textColor=" + oldTextColor + ", fontSize=" + oldFontSize
    			+ ", minMediaPort=" + oldMinMediaPort + ", maxMediaPort=" + oldMaxMediaPort);
    			
	        	// The domain comes from the config_domain resource rather than from old
	        	// preferences; setting validLogin to true makes the check below start an automatic
	        	// login.
	        	Preferences.put("domain", getString(R.string.config_domain));
	        	Preferences.put("username", oldusername);
	        	Preferences.put("password", oldpassword);
	        	Preferences.put("validLogin", true);
	        	

	        		Core core = Core.getInstance();
	        		core.getSettings().setUseAudio(oldUseAudio);
	        		core.getSettings().setUseFlash(oldUseFlashlight);
	        		
	        		// -1 is the default returned for a missing key; a found colour is applied to
	        		// both received and sent text.
	        		if(oldTextColor != -1) {
	        			core.getSettings().setReceivedTextColor(oldTextColor);
	        			core.getSettings().setSentTextColor(oldTextColor);
	        		}
	        		
	        		if(oldFontSize != -1) {
	        			// The old numeric font size is converted to an index by
	        			// Settings.getTextSizeIndex before use.
	        			core.getSettings().setReceivedTextSize(Settings.getTextSizeIndex(oldFontSize));
	        			core.getSettings().setSentTextSize(Settings.getTextSizeIndex(oldFontSize));
	        		}
	        		
	        		// Ports are copied only when both are at least 1024; for example, 1024 and
	        		// 2048 are kept, while 0 and 2048 drops both.
	        		if(oldMinMediaPort >= 1024 && oldMaxMediaPort >= 1024) {
	        			core.getSettings().setMediaPortIntervalMin(oldMinMediaPort);
	        			core.getSettings().setMediaPortIntervalMax(oldMaxMediaPort);
	        		} 
	        		
	        		// Persists all the migrated preferences in one save after the puts.
	        		Preferences.save();
	        	
        	}
        	
    	}
    	
    	
    	// autoLogin is posted rather than called, so it runs after execute returns and the
    	// past-splash flag below is already set.
    	if (Preferences.get("validLogin", false) != false) {
			loginHandler.post(new Runnable(){
	        	@Override
	        	public void run() {
	        		autoLogin();
	        	 }
	        });
		} else {
			startActivity(new Intent().setClass(this, LoginActivity.class));
            finish();
		}
    	
        Core.getInstance().setIsPastSplash(true);
    }
 
    public void autoLogin() {
    	// Missing preferences are passed as empty strings. On success the core, when one exists,
    	// is marked as auto-logged-in.
    	if (!login(Preferences.get("domain", ""), Preferences.get("username", ""), Preferences.get("password", ""))) {
    		startActivity(new Intent().setClass(this, LoginActivity.class));
            finish();
    	} else {
    		if (Core.getInstance() != null) {
    			Core.getInstance().setAutoLogin(true);
    		}
    	}
    }
    
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	execute();
        	return true;
        }
        
        @Override
        public void onLongPress(MotionEvent e) {
        	execute();
        }
        
    }
    
    /**
     * Overridden with an empty body, so LoginActivity's version of this step does not run on the
     * splash screen.
     */
    @Override
    public void setupErrorMessage() {
    	
    }
    
}
