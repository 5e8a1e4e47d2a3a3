/*
 * Handles user login before the main menu. When the core's connection manager is present and not
 * logged out, onCreate forwards straight to MainMenuActivity and finishes; otherwise it builds the
 * form, shows any stored login error and locks orientation by device type. The form prefills
 * domain and username from preferences, hides the domain field when a configured domain exists,
 * and enables Login only when both consent checkboxes are checked. login() moves the domain out of
 * a full SIP address typed as the username, rejects empty fields and hands the credentials to the
 * core. onResume and onPause toggle the connection manager's login flag, and onPause saves the
 * typed domain and username for later prefilling.
 */
package se.dalnetro.mymmxtc.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Timer;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreService;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public class LoginActivity extends BaseActivity {
	public static final int TEST_ERROR = 100;
	
	/**
	 * Codes compared with getCore().getLoginError() in setupErrorMessage to pick the message
	 * shown.
	 */
	public static final int CONNECTION_ERROR_NO_CONTACT_WITH_SERVER = 1;
	public static final int CONNECTION_ERROR_NETWORK_ERROR = 2;
	public static final int CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD = 3;
	
	
	Timer timer = null;
	protected boolean useLoginDialog = true;
	boolean testUsingMediaProxy = false;
	/**
	 * Created with the activity; setupErrorMessage posts through it so the message is filled in
	 * after the current UI callback.
	 */
	private Handler handler = new Handler();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	//If already logged in, go straight to the main menu
    	if(Core.getInstance() != null && (Core.getInstance().getConnectionManager() != null) && !Core.getInstance().getConnectionManager().isLoggedOut()) {

    		Intent i = new Intent(this, MainMenuActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing main menu to the front instead of
            // stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|
                    Intent.FLAG_ACTIVITY_NEW_TASK|
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

    	    i.setAction(Intent.ACTION_MAIN);
    	    i.addCategory(Intent.CATEGORY_LAUNCHER);
    	    startActivity(i);
            finish();
    	}
    	else {
    		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    		initView();
    		setupErrorMessage();

    		// Tablets are held in landscape and phones in portrait, either way following the
    		// sensor.
    		if (getCore().isTablet()) {
    			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    		} else {
    			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    		}

    		//set bool to false in order to use the entered credentials and not the last used.
    		Preferences.put("login_use_prev", false);
    	}
    }

    @Override
    public void onBackPressed() {
        // Back from login exits the whole application instead of returning to an earlier screen.
        myMMXtcApplication.getInstance().exit();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// After the core has exited, a resumed login screen closes itself.
    	if (Core.isExited()) {
    		finish();
    	} else {
    		getCore().getConnectionManager().setIsLogin(true);
    	}
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	// The login flag set in onResume is cleared whenever the screen leaves the foreground.
    	getCore().getConnectionManager().setIsLogin(false);
    	
    	CoreService instance = CoreService.getInstance();
        if (instance != null) {
        	instance.setIconClickable(true);
        }
        
        //store the entered domain and username so we get them when pressing logout.
		if(findViewById(R.id.edit_login_domain)!=null){
			TextView domain = (TextView)findViewById(R.id.edit_login_domain);
			TextView username = (TextView)findViewById(R.id.edit_login_username);
			Preferences.put("prev_domain",domain.getText().toString());
			Preferences.put("prev_username",username.getText().toString());
		}
    }
    
    public void initView() {
    	
		setContentView(R.layout.login_activity);
	    	
		Button loginButton = (Button)findViewById(R.id.btn_login_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView msg = (TextView)findViewById(R.id.label_login_message);
				msg.setText("");
				TextView labelDomain = (TextView)findViewById(R.id.edit_login_domain);
				TextView labelUsername = (TextView)findViewById(R.id.edit_login_username);
				TextView labelPassword = (TextView)findViewById(R.id.edit_login_password);
				
				String domain = labelDomain.getText().toString();
				String username = labelUsername.getText().toString();
				String password = labelPassword.getText().toString();
				
				login(domain, username, password);
			}
		});
		// Starts disabled; only the checkbox listeners below enable it.
		loginButton.setEnabled(false);
				
		View exitButton = findViewById(R.id.btn_login_exit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				myMMXtcApplication.getInstance().exit();
			}
		});
		
		String configDomain = getString(R.string.config_domain);
		
		// An empty config_domain resource lets the user edit the domain; a non-empty one hides the
		// field and its label and forces that value.
		boolean allowEditingDomain = configDomain.length()<=0;
		
		TextView edit_domain = (TextView)findViewById(R.id.edit_login_domain);
		
		edit_domain.setVisibility(allowEditingDomain ? View.VISIBLE : View.GONE);
		findViewById(R.id.label_login_domain).setVisibility(allowEditingDomain ? View.VISIBLE : View.GONE);
		
		// Prefill order matters: saved credentials first, then the "prev_" values saved by onPause
		// override them, and a configured domain overrides both.
		if(Preferences.get("validLogin", false)) {

			TextView edit_username = (TextView)findViewById(R.id.edit_login_username);
			
			edit_domain.setText(Preferences.get("domain", ""));
			edit_username.setText(Preferences.get("username", ""));
		}
		
		//If this bool is true, the last used domain and username will be shown.
		
		if(Preferences.get("login_use_prev",false)){
			TextView edit_username = (TextView)findViewById(R.id.edit_login_username);
			edit_domain.setText(Preferences.get("prev_domain", ""));
			edit_username.setText(Preferences.get("prev_username", ""));
		}
		
		if (!allowEditingDomain) {
			edit_domain.setText(configDomain);
		}
		// These labels are optional in the layout; each is filled from an HTML string resource
		// with clickable links when present.
		TextView label_register = (TextView)findViewById(R.id.label_login_register);
		if (label_register != null) {
			label_register.setText(Html.fromHtml(getString(R.string.label_login_register)));
			label_register.setMovementMethod(LinkMovementMethod.getInstance());
			label_register.setLinkTextColor(Color.BLUE);
		}
		TextView label_forgot_password = (TextView)findViewById(R.id.label_login_forgot_password);
		if (label_forgot_password != null) {
			label_forgot_password.setText(Html.fromHtml(getString(R.string.label_login_forgot_password)));
			label_forgot_password.setMovementMethod(LinkMovementMethod.getInstance());
			label_forgot_password.setLinkTextColor(Color.BLUE);
		}
		
		TextView label_privacy_policy = (TextView)findViewById(R.id.label_login_privacy_policy);
		if(label_privacy_policy != null){
			label_privacy_policy.setText(Html.fromHtml(getString(R.string.label_login_privacy_policy_and_terms_of_use)));
			Linkify.addLinks(label_privacy_policy, Linkify.WEB_URLS);
			
			label_privacy_policy.setTextColor(Color.BLACK);
			
			label_privacy_policy.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		TextView passwordText = (TextView)findViewById(R.id.edit_login_password);
		// The password field is always cleared, so it is never prefilled.
		passwordText.setText("");
		
		//Ensure that the Login button is only enabled if the checkboxes are checked
		CheckBox privacyPolicyCheckBox = (CheckBox)findViewById(R.id.check_login_privacy_policy);
		CheckBox termsCheckBox = (CheckBox)findViewById(R.id.check_login_terms_of_use);
		
		if(privacyPolicyCheckBox !=null && termsCheckBox != null){
			
			privacyPolicyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Each listener reads the other box's current state, so Login is enabled only
					// while both are checked.
					boolean isUseTermsChecked = termsCheckBox.isChecked();
					updateLoginButton(isUseTermsChecked,isChecked);
				}
			});
			
			termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					boolean isPrivacyPolicyChecked = privacyPolicyCheckBox.isChecked();
					updateLoginButton(isChecked,isPrivacyPolicyChecked);
				}
			});
		}
			
    }
    
    public String getResourceString(int id, Object... args) {
    	// Formats the string resource with the given arguments.
    	return getString(id, args);
    }
    
    private void updateLoginButton(boolean isUseTermsChecked, boolean isPrivacyPolicyChecked) {
    	final Button loginButton = (Button)findViewById(R.id.btn_login_login);
    	if(loginButton !=null){
    		boolean isEnabled = (isUseTermsChecked && isPrivacyPolicyChecked);
			loginButton.setEnabled(isEnabled);
    	}
	}

    
	public void setupErrorMessage() {
    	// The error text is set only for the three known codes; any other value leaves the message
    	// empty while still making it visible.
    	handler.post(new Runnable() {
    		public void run() {
    			
    			
		    				View errorView = findViewById(R.id.label_login_message);
		    				
		    				if (errorView != null) {
		    	    			TextView msg = (TextView)errorView;
		    	    			
		    	    			if (msg != null) {
		                            msg.setVisibility(View.VISIBLE);
		    	    			}
		    	    			
		    	    			
		    	    			
		    			        int loginError = getCore().getLoginError();
		    					switch (loginError) {
		    					case CONNECTION_ERROR_NO_CONTACT_WITH_SERVER:
		    						msg.setText(getString(R.string.message_login_no_contact_with_server));
		    						break;
			    				case CONNECTION_ERROR_NETWORK_ERROR:
		    						msg.setText(getString(R.string.message_login_network_error));
		    						break;
		    				    case CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD:
		    				    	msg.setText(getString(R.string.message_login_wrong_username_or_password));
		    				    	break;
		    					}
    			}
    		}
    	});
    }

	/**
	 * Returns false without contacting the core when any field is empty after normalisation; true
	 * only means a login attempt was started, not that it succeeded.
	 */
	public boolean login(String domain, String username, String password) {
		
		if ((username != null) && username.contains("sip:") && (username.contains("@"))) {
			// It seems a full SIP address has been entered in the 
			// username or display name field, so move the domain name from the
			// username to the domain field if there is any domain name in the
			// username string.
			int atSignPosition = username.indexOf("@");
			if ((atSignPosition + 1) < username.length()) {
				domain = username.substring(atSignPosition + 1);
			}
			// The username runs from just after the first ':' up to the '@', so the example gives
			// "alice".
			int sipPartStart = username.indexOf(":") + 1;
			username = username.substring(sipPartStart, atSignPosition);
		}
		
		if ((domain == null) || (domain.length() == 0) || (username == null) || (username.length() == 0) || (password == null) || (password.length() == 0)) {
			return false;
		}
		
		Core core = getCore();		
		// Domain and credentials are stored on the core before the connection manager is asked to
		// log in.
		core.setDomain(domain);
		core.setUserInfo(username, password);
		core.getConnectionManager().login();
		
		return true;
	}
}
