/*
 * Hosts the main tab bar. onCreate builds the tabs from the core's visible-tab list and picks a
 * startup tab, and onResume re-checks app state each time the screen returns to the front. Most
 * decisions come from the shared Core returned by getCore(); when it is null the activity hands
 * control back to the splash screen. onResume routes in a fixed order: a notification answer
 * action, an exit in progress, a live call, then a logged-out session, and after that the
 * post-call and connection prompts. The incoming-call listener and any open dialog are created
 * while in the foreground and released in onPause.
 */
package se.dalnetro.mymmxtc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.CallHistory;
import se.dalnetro.mymmxtc.base.CallLogItem;
import se.dalnetro.mymmxtc.base.ConnectionManager;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreEventListener;
import se.dalnetro.mymmxtc.base.EventManager;
import se.dalnetro.mymmxtc.base.LogUtil;
import se.dalnetro.mymmxtc.base.MmxNotificationBrodcastReceiver;
import se.dalnetro.mymmxtc.base.MmxNotificationManager;
import se.dalnetro.mymmxtc.base.PermissionManager;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;
import se.dalnetro.mymmxtc.tabview.BaseContactsTabView;
import se.dalnetro.mymmxtc.tabview.DialerTabView;
import se.dalnetro.mymmxtc.tabview.HistoryTabView;
import se.dalnetro.mymmxtc.tabview.MessagesTabView;
import se.dalnetro.mymmxtc.tabview.SettingsListTabView;
import se.dalnetro.mymmxtc.tabview.TabHistoryManager;
import se.dalnetro.mymmxtc.tabview.TabView;
import se.dalnetro.mymmxtc.tabview.TabViewButton;

//Main activity showing the tab bar and main tabs
//Returns to login if user isnt logged in
public class MainMenuActivity extends BaseTabViewActivity 
{
	/**
	 * Registered with the core in onResume and removed in onPause; null means no listener is
	 * attached, which lets onResume avoid adding a second one.
	 */
	private CoreEventListener incomingCallListener;
	/**
	 * Holds whichever alert this activity last showed, either the network warning or the save-text
	 * prompt, so onPause can dismiss it.
	 */
	private AlertDialog dialog = null;
	/**
	 * True when applyDeviceSpecificOrientation changed the orientation in onCreate; onCreate then
	 * skips tab setup, and onResume stops before enabling tab resume or attaching listeners.
	 */
	private boolean didChangeOrientation = false;
	
    /*Life cycle*/
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Core core = getCore();
        // Nothing below can run without a core, so the activity finishes and restarts the splash
        // screen in a fresh task; CLEAR_TASK drops the rest of the back stack.
        if (core == null)
        {
        	//Core not available, return to splash screen
			finish();
	       	Intent intent = new Intent(this, SplashScreenActivity.class);
	       	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        startActivity(intent);
	        return;
        }
        
        setContentView(R.layout.mainmenu_activity);
        
        didChangeOrientation = applyDeviceSpecificOrientation();
		if (!didChangeOrientation)
		{
	        tab = new TabView(this, findViewById(R.id.mainmenu_tabcontent));
	        setupTabs();
	        // Called after setupTabs, so the core already holds the history and messages buttons
	        // passed to it there.
	        core.updateMainTabIcons();
	        
	        //Load call history from file system when not bound to service
	        if (!core.isServiceBound())
	        	CallHistory.load();
	        
	        if (TabHistoryManager.haveHistory())
	        {
	        	TabHistoryManager.rebuild(tab);
	        }
	
	        // The flag is set back to true before the warning is shown, so the warning appears
	        // once rather than on every later creation of this activity.
	        if (core.isNetworkSolved() == false)
	        {
	        	core.setIsNetworkSolved(true);
	        	dialog = new AlertDialog.Builder(
	        		MainMenuActivity.this)
	        		.setMessage(getString(R.string.message_network_settings_detection_failed))
	        		.setCancelable(true)
	        		.setPositiveButton(getString(R.string.button_ok), null)
	        		.create();
	        		dialog.show();
	        }

	        // Tabs stay held back until onResume sets this to true, once its early-exit checks
	        // have passed.
	        allowTabResume = false;
		}
		
        MmxNotificationManager.createNotificationChannel(this);
		
		// Permissions are requested only for media the core reports as available; an empty list
		// skips the check entirely.
		List<String> permissions = new ArrayList<String>();

		if (getCore().isVideoAvailable() == true)
			permissions.add(PermissionManager.CAMERA_PERMISSION);
		if (getCore().isAudioAvailable() == true)
			permissions.add(PermissionManager.RECORD_AUDIO_PERMISSION);

		if (permissions.size() > 0)
			PermissionManager.checkPermissions(this, permissions);			
		
		if (core.getTrackUserLocation() == true)
			CheckLocationPermissions();
		
        // Routes DECLINE_ACTION broadcasts to the shared MmxNotificationBrodcastReceiver instance,
        // registered against this activity's context.
        IntentFilter intentFilter = new IntentFilter();
        // Add actions to intentFilter
        intentFilter.addAction("DECLINE_ACTION");
        
        // Register the receiver using the activity context
        this.registerReceiver(MmxNotificationBrodcastReceiver.getInstance(), intentFilter);

    }
    
    /**
     * When tab.onBackPressed returns true, the task moves to the background instead of the
     * activity finishing. When it returns false, super is not called, so the press is taken as
     * handled by the tab view.
     */
    @Override
    public void onBackPressed()
    {
    	//Let tabview handle back button
    	if (tab.onBackPressed())
    	{
    		//Move app to background
    		this.moveTaskToBack(true);
    	}
    }

    
    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    @Override
    protected void onPause()
    {
    	// The dialog and listener are released before super.onPause so neither outlives the
    	// foreground period; onResume recreates the listener on the next resume.
    	if (dialog != null)
    	{
    		dialog.dismiss();
    		dialog = null;
    	}
    	
    	if (incomingCallListener != null)
    	{
	    	getCore().removeEventListener(incomingCallListener);
	    	incomingCallListener = null;
    	}
        
    	super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        // The answer action is handled once: clearing the action on the stored intent stops a
        // later resume with the same intent from answering again. The call is then answered and
        // the in-call screen opens in a new task.
        if (getIntent().getAction() != null && getIntent().getAction().equals("ANSWER_ACTION"))
        {
        	getIntent().setAction(null);
        	MmxNotificationManager.cancelNotification(this);
            Core.getInstance().answerCall();
        	Intent intent = new Intent().setClass(this, InCallActivity.class);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        	startActivity(intent);
        	return;
        }
        
        // Checked before any setup so an exiting app does not reattach listeners or start other
        // screens.
        if (myMMXtcApplication.exitCalled)
        {
        	Log.d("myMMXtc", "MainMenuActivity.onResume(): App is exiting!");
        	finish();
        	return;
        }

        if (didChangeOrientation)
        	return;
        
        //Allow tabs to resume
        allowTabResume = true;
        
        Core core = getCore();
        
        // Guards against adding a second listener while one is still attached.
        if (incomingCallListener == null) {
        	//Listen for incomingcalls
            incomingCallListener = new CoreEventListener() {
            	@Override
            	public void onIncomingCall(String address) {
		            // Each incoming call opens IncomingCallActivity with the caller's address
		            // under the extra key address.
		            Intent intent = new Intent().setClass(MainMenuActivity.this, IncomingCallActivity.class);
		            intent.putExtra("address", address);
		            startActivity(intent);
            	}
            };
            
            core.addEventListener(incomingCallListener);
        }

        //Popup incall panel if in a call
        if (!core.canCall() && !core.isInsideCallView()) {
        	// Reached when the core cannot start a call and no call view is showing; the in-call
        	// screen opens instead of running the post-call steps below.
        	Log.d("myMMXtc", "---------- Show InCallActivity");
	        startActivity(new Intent().setClass(this, InCallActivity.class));
        } 
        else {
        	//Refresh network status icons
	        core.getConnectionManager().getNetworkManager().updateNetworkStatus(
	        		myMMXtcApplication.getInstance());
	        
	        //Show "save history" pop up dialog
	        if (core.isComingFromCall()) {
            	// Announces the new history entry first, then inspects the most recent call log
            	// for typed text.
            	EventManager.fire("newHistoryItem");
            	
            	final CallLogItem item = CallHistory.getPreviousCallLog();
            	// The prompt appears only when the last call carried incoming or outgoing text and
            	// always-save is off. For example, incoming text of length 0 and outgoing text of
            	// length 5 still trigger it.
            	if (item != null && (item.getIncomingText().length() > 0 || item.getOutgoingText().length() > 0) && !(core.getSettings().isAlwaysSaveTextConversations())) {
            		dialog = new AlertDialog.Builder(
            		MainMenuActivity.this)
            		.setMessage(getString(R.string.message_save_text_in_history))
            		.setCancelable(true)
            		.setPositiveButton(getString(R.string.button_yes), null)
            		.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            			// Choosing No blanks both texts on this same CallLogItem, saves the whole
            			// history and fires historyTextRemoved; Yes keeps the text by doing
            			// nothing.
            			public void onClick(DialogInterface dialog, int which) {
            				item.setIncomingText("");
            				item.setOutgoingText("");
            				CallHistory.save();
            				EventManager.fire("historyTextRemoved");
            			}
            		})
            		.create();
            		dialog.show();
            	}
        	}
            
            // Cleared on every resume outside a call, so the save prompt is offered only once per
            // finished call.
            core.setIsComingFromCall(false);
        }
	      
		ConnectionManager c = core.getConnectionManager();
		
		//Show login if not logged in
		if (c.isLoggedOut() && !c.isLoggingIn()) {
			// A login already in progress keeps the user on this screen; only a fully logged-out
			// state sends them to LoginActivity.
			Log.d("myMMXtc", "MainMenuActivity: starting LoginActivity");
			startActivity(new Intent().setClass(this, LoginActivity.class));
			finish();
		}
		else if (!c.isRegistered() && !core.getLinphoneManager().isSipRegistered() && !c.isLoggingIn()) {
			// Reached when neither the connection manager nor the SIP layer is registered and no
			// login is running. The no-contact banner is shown and the re-register timer is
			// rearmed so the state is checked again.
			core.getConnectionManager().showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
			//Schedule new connection state check
			core.getConnectionManager().restartReregisterTimer();
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // The log file is deleted on return from the e-mail intent whatever resultCode is.
        if (requestCode == LogUtil.EMAIL_INTENT_REQUEST_CODE)
        {
        	//delete the log file that was sent
        	LogUtil.deleteLastLogFile();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    
    /*Tab setup*/
    private void setupTabs()
    {
    	// The four optional tab containers are hidden first, and only those named in the core's
    	// visible-tab list are shown again, in list order. Names match case-insensitively, and
    	// names other than the four handled here add nothing.
    	Core core = getCore();
    	int startupTabIndex = getStartupTabIndex();
    	List<String> tabs = core.getVisibleTabs();

		findViewById(R.id.view_main_history).setVisibility(View.GONE);
		findViewById(R.id.view_main_contacts).setVisibility(View.GONE);
		findViewById(R.id.view_main_dialer).setVisibility(View.GONE);
		findViewById(R.id.view_main_messages).setVisibility(View.GONE);
		
		TabViewButton historyTab = null, messagesTab = null;
		
		for (String tabName : tabs) {
			boolean tabActive = false;
			
			// A tab is active when its position in the visible list equals the startup index. For
			// example, visible [history, dialer] with startup index 1 activates dialer.
			if (startupTabIndex == getIndexOfVisibleTab(tabName))
				tabActive = true;
			
			if (tabName.equalsIgnoreCase("history")) {
				findViewById(R.id.view_main_history).setVisibility(View.VISIBLE);
				historyTab = tab.addTabViewButton(R.id.image_mainmenu_history, R.id.btn_mainmenu_history, R.drawable.ico_history, R.drawable.ico_history_selected, R.id.label_mainmenu_history, new HistoryTabView(), tabActive);
			}
	        else if (tabName.equalsIgnoreCase("contacts")) {
				findViewById(R.id.view_main_contacts).setVisibility(View.VISIBLE);
	        	tab.addTabViewButton(R.id.image_mainmenu_contacts, R.id.btn_mainmenu_contacts, R.drawable.ico_contacts, R.drawable.ico_contacts_selected, R.id.label_mainmenu_contacts, new BaseContactsTabView(), tabActive);
	        }
	        else if (tabName.equalsIgnoreCase("dialer") && !core.isServiceBound()) {
				// Dialer stays hidden while the core's service is bound, even when listed;
				// getStartupTabIndex redirects a dialer start to contacts in the same case.
				findViewById(R.id.view_main_dialer).setVisibility(View.VISIBLE);
		        tab.addTabViewButton(R.id.image_mainmenu_dialer, R.id.btn_mainmenu_dialer, R.drawable.ico_dialer, R.drawable.ico_dialer_selected, R.id.label_mainmenu_dialer, new DialerTabView(), tabActive);
	        }
	        else if (tabName.equalsIgnoreCase("messages")) {
				findViewById(R.id.view_main_messages).setVisibility(View.VISIBLE);
		        messagesTab = tab.addTabViewButton(R.id.image_mainmenu_messages, R.id.btn_mainmenu_messages, R.drawable.ico_messages, R.drawable.ico_messages_selected, R.id.label_mainmenu_messages, new MessagesTabView(), tabActive);
	        }
		}
		
        // Settings is added last and unconditionally, and is not marked active here.
        tab.addTabViewButton(R.id.image_mainmenu_settings, R.id.btn_mainmenu_settings, R.drawable.ico_settings, R.drawable.ico_settings_selected, R.id.label_mainmenu_settings, new SettingsListTabView(), false);
        
      	// Only the history and messages buttons are handed to the core; each is null when its tab
      	// is not visible.
      	core.setMainTabVariableButtons(historyTab, messagesTab);
    }
    
    /**
     * Maps the desired start-tab number to a name (0 history through 4 settings), then to that
     * name's position in the visible list. For example, desired 2 (dialer) with the service bound
     * becomes contacts, and if contacts sits at position 1 the result is 1. A hidden dialer falls
     * back to contacts, and any other hidden tab falls back to dialer; each gives 0 when the
     * fallback is hidden too.
     */
    private int getStartupTabIndex() {
    	String[] tabNames = {"history", "contacts", "dialer", "messages", "settings"};
        String startupTabName = tabNames[getCore().getDesiredStartTab()];
        
        //If startup tab is dialer when service is bound, fallback to contacts!
        if (startupTabName.equals("dialer") && getCore().isServiceBound())
        	startupTabName = "contacts";
        
        if (visibleTabsContains(startupTabName))
        	return getIndexOfVisibleTab(startupTabName);
        
        //Startup tab is hidden
        //Select closest tab to desired startup
        if (startupTabName.equalsIgnoreCase("dialer")) {
        	int contactsIndex = getIndexOfVisibleTab("contacts");
        	return (contactsIndex == -1) ? 0 : contactsIndex;
        }
    	int dialerIndex = getIndexOfVisibleTab("dialer");
    	return (dialerIndex == -1) ? 0 : dialerIndex;
    }
    
    /**
     * Returns the case-insensitive position of tabName in the core's visible-tab list, or -1 when
     * it is absent; the list is fetched anew on each call.
     */
    private int getIndexOfVisibleTab(String tabName) {
    	List<String> tabs = getCore().getVisibleTabs();
    	
    	for (int i = 0; i < tabs.size(); i++) {
    		if (tabs.get(i).equalsIgnoreCase(tabName))
    			return i;
    	}
    	
    	return -1;
    }
    
    private boolean visibleTabsContains(String tabName) {
    	int i = getIndexOfVisibleTab(tabName);
    	return (i == -1) ? false : true;
    }
    
    /**
     * The first-ask and previously-denied cases show the same rationale dialog, whose OK issues
     * the real request and whose Cancel does nothing; the disabled and granted cases do nothing.
     * These dialogs are local variables, so onPause does not dismiss them.
     */
    private void CheckLocationPermissions()
	{
		final Activity activity = this;
		PermissionManager.checkLocationPermissions(this, new PermissionManager.PermissionAskListener() {

			@Override
			public void onPermissionDisabled() { }

			@Override
			public void onPermissionGranted() { 
			}

			@Override
			public void onPermissionAsk() {
				AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(getString(R.string.message_main_menu_location_request_permission_rationale_title))
				.setMessage(getString(R.string.message_main_menu_location_request_permission_rationale))
				.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PermissionManager.requestLocationPermissions(activity);
					}
				})
				.setNegativeButton(getString(R.string.button_cancel), null)
				.create();
				dialog.show();
			}

			@Override
			public void onPermissionPreviouslyDenied() {
				AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(getString(R.string.message_main_menu_location_request_permission_rationale_title))
				.setMessage(getString(R.string.message_main_menu_location_request_permission_rationale))
				.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PermissionManager.requestLocationPermissions(activity);
					}
				})
				.setNegativeButton(getString(R.string.button_cancel), null)
				.create();
				dialog.show();
			}
		});
	}
    
}
