/*
 * Acts as the application-wide singleton that holds account, call, media, tab and location state
 * and forwards call control to a LinphoneManager built in init. init must run first: it publishes
 * the instance, creates the manager, location manager, connection manager and job dispatcher, and
 * starts a 100 ms timer that applies queued listener changes and then calls iterateCore. Settings
 * is created last in init, so methods that read settings need init to have returned. Engine
 * callbacks such as onIncomingCall, onOutgoingCallAnswered and onReceivedText update the shared
 * call flags and chat buffers and then fan out to the registered CoreEventListeners. Location
 * fixes flow from the location manager into setCurrentLocation, which sends a PIDFLOContent info
 * message during emergency calls once movement exceeds a limit.
 */
package se.dalnetro.mymmxtc.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.VideoSize;
import org.linphone.mediastream.Version;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.tabview.TabViewButton;

/**
 * Only one instance is published through getInstance, and init sets it, so getInstance returns
 * null until init has run.
 */
public class Core {

    private static Core instance;
    private LinphoneManager linphoneManager;
    /**
     * Filled by setLocationChangedListener; every non-null fix passed to setCurrentLocation
     * reaches each entry in registration order.
     */
    private ArrayList<LocationChangedListener> locationChangedListeners = new ArrayList<>();
    public enum NetworkProtocol {
		Udp,
		Tcp
	}
	/**
	 * Live list iterated by every on... callback; being copy-on-write, it can be iterated while
	 * the timer thread adds or removes entries without a ConcurrentModificationException.
	 */
	private List<CoreEventListener> eventListeners = new CopyOnWriteArrayList<>();
	/**
	 * Pending removals queued by removeEventListener under this list's lock and applied on the
	 * next timer tick, after pending additions.
	 */
	private List<CoreEventListener> eventListenersToRemove = new ArrayList<>();
	/**
	 * Pending additions queued by addEventListener; a new listener receives no events until the
	 * next 100 ms tick moves it into eventListeners.
	 */
	private List<CoreEventListener> eventListenersToAdd = new ArrayList<>();

	private String username;										// just the username - no domain, no port
	private String password;
	private String userAgent;
	private String domain;											// the SIP domain, optionally with port
	private String httpDomain;
	private String mediaMailAdminAddress;
	private String firewallSettingsTestAddress;
	/**
	 * These are indices into the fixed tab order of getTabValue, so 2 is "dialer".
	 */
	private int desiredStartTab = 2;								// initial tab, can be changed from a SIP Notify
	private int defaultStartTab = 2;								// default tab for the app overall
	private String displayAddress;									// e.g. "Test User"
	private String displaySipAddress;
	private Drawable noWebCamDrawable;
	private TabViewButton historyTabButton;							// the history tab button, for updating the indicator icon
	private TabViewButton messagesTabButton;

	private boolean videoAgreed = false;							// these are set based on the agreed media of the call
	private boolean audioAgreed = false;
	private boolean textAgreed = false;
	private boolean videoAvailable = true;							// these are what we can CALL with
	private boolean audioAvailable = true;
	private boolean textAvailable = true;
	private boolean callUseVideo = true;							// these are what we ARE CALLING with
	private boolean callUseAudio = true;
	private boolean callUseText = true;
	private boolean callTextBackgroundActive = false;
	private boolean callDtmfActive = false;
	private boolean isShowingCallOptions = false;					// true if the options sidebar is shown (in the call view)
	private boolean isCameraMuted = false;
	private boolean isMicMuted = false;
	private boolean isSpeakerActive = false;
	private boolean isServiceBound = false;							// if the app is bound to the CoreService or not
	private boolean isScreenInactive = false;						// if the screen is inactive or not
	private boolean isUsingMediaProxy = false;						// whether the current call is using the media proxy or not
	private boolean isNetworkSolved = true;
	private boolean isInsideCallView = false;
	private boolean isBackground = false;
	private boolean isDialogDismissed = true;
	private boolean isPastSplash = false;
	private boolean isComingFromCall = false;
	private boolean isAllowedToSaveText = false;
	private boolean isSrtpEnabled = false;							// globally indicates whether srtp (encryption) is enabled
	private boolean isDebugEnabled = false;							// if debug buttons and clear log buttons are visible
	private boolean isHDVideoEnabled = false;						// if the "HD video" option should be enabled or not
	private boolean isKnockKnockActive = false;
	private boolean canCall = true;

	private boolean haveMissedCalls = false;
	private List<ContactItem> serviceContacts;

	private List<CallLogItem> callHistoryList = new ArrayList<CallLogItem>();
	private List<ContactItem> mmxContactsList = new ArrayList<ContactItem>();
	
	private List<String> videoCodecs = new ArrayList<String>();		// the avaiable video codecs
	private List<String> audioCodecs = new ArrayList<String>();
	private List<String> textCodecs = new ArrayList<String>();

	/**
	 * Tab names in display order, filled by setVisibleTabs and sorted by getTabValue rank;
	 * setStartTab searches this list.
	 */
	private List<String> visibleTabs = new ArrayList<String>();

    /**
     * Set from the realm argument of setSipCredentials.
     */
    private String defaultRoute;

	/**
	 * Last message given to the progress dialog methods, reused by restoreProgressDialog.
	 */
	private String currentDialogMessage;

    private List<Message> messages = new ArrayList<Message>();

    /**
     * Created by init with a 100 ms period and cancelled by close.
     */
    private Timer iterateTimer = null;
	/**
	 * Non-null only while the call statistics timer is running.
	 */
	private Timer callDebugStatsTimer = null;
    private Settings settings;
    private DeviceAlerter deviceAlerter = new DeviceAlerter(true, false);

    private Handler uiHandler;

    /**
     * Reset to 0 by preCallInitialize at the start of each call.
     */
    private int textSetting = 0;
	private int loginError = 0;

	private int ringingTimeout = 40;

	private String versionName;

	private String gcmToken;										// for registering the ID to GCM
	private String gcmAuthorizedEntity;								// for registering the ID to GCM

	/**
	 * Received chat of the current call, edited in place by appendReceivedText and replaced with a
	 * fresh buffer when a call is placed or arrives.
	 */
	private StringBuffer currentReceivedChat = new StringBuffer();
	/**
	 * Sent chat of the current call, rebuilt as a new string on each sendText.
	 */
	private String currentSentChat = new String();

	/**
	 * Empty until set, or until getCurrentSipAddress fills it from preferences.
	 */
	private String currentSipAddress = new String();
	
	/**
	 * Only created and dismissed inside runnables posted to uiHandler, so all dialog work happens
	 * on that handler's thread.
	 */
	private ProgressDialog progressDialog = null;

	private ConnectionManager connectionManager = null;
	
	// for the SIP registration
	private boolean ongoingSipRegistration = false;

	/**
	 * Time in milliseconds of the last character received by onReceivedText, reset to 0 by
	 * terminateCall.
	 */
	private long callLastReceived4103Text = 0;

	/**
	 * Four distinct test identifiers, 0 to 3, with a UDP and a TCP variant in each of two groups.
	 */
	public static int NETWORK_TEST_RAND_UDP = 0;
	public static int NETWORK_TEST_RAND_TCP = 1;
	public static int NETWORK_TEST_STD_UDP = 2;
	public static int NETWORK_TEST_STD_TCP = 3;
	public static int SIP_REGISTRATION_INTERVAL = 600;

	/**
	 * Actual limits returned by getBandwidthLimit for settings levels 0, 1 and any other value;
	 * all stay 0 until their setters run.
	 */
	private int limitBandwidthLevel1 = 0;
	private int limitBandwidthLevel2 = 0;
	private int limitBandwidthLevel3 = 0;

	/**
	 * Created once by init; StartLocationUpdates and stopLocationUpdates dereference it, so they
	 * need init to have run.
	 */
	private LocationManager _locationManager = null;

	/**
	 * Set by addCodec for a SafeText codec and cleared by removeCodec or clearCodecs(int).
	 */
	private boolean useSafeText = false;
	private String externalIP = null;

    /**
     * Stores the newest fix, may send it during an emergency call, then notifies the location
     * listeners; a null location is stored but nobody is notified.
     */
    public void setCurrentLocation(Location location) {
        _currentLocation = location;
        if(_currentLocation == null) {
            return;
        }

        // _locationUpdate is the distance in meters from the last sent fix and stays unchanged
        // before the first send.
        if (_lastSentLocation != null) {
            _locationUpdate = _lastSentLocation.distanceTo(_currentLocation);
        }

        /* Send location if sending location on emergency call is enabled,
            the current call is to an emergency number and the user has moved more than the limit.
         */
        if(_sendUserLocationOnEmergencyCall && _currentCallIsEmergencyNumber) {
            // The first fix is always sent; later ones only when the distance strictly exceeds the
            // limit. Example: limit 50 and a fix 60 m from the last sent one gives 60 > 50, so it
            // is sent, while exactly 50 m is not.
            if(_lastSentLocation == null || (_locationUpdate > _userLocationUpdateChangedLimit)) {
                // linphoneManager is used without a null check here, so this path needs a manager,
                // which logout clears.
                linphoneManager.sendInfoMessage(new PIDFLOContent(_currentLocation).toString());
                _lastSentLocation = _currentLocation;
                // Distance from a location to itself, so this resets _locationUpdate to 0 after
                // each send.
                _locationUpdate = _lastSentLocation.distanceTo(_currentLocation);
            }
        }

        // Runs for every non-null fix, whether or not it was sent.
        for (LocationChangedListener listener : locationChangedListeners){
            listener.onLastKnownLocationChanged(_currentLocation);
        }
    }

    public Location getCurrentLocation() {
        return _currentLocation;
    }

    public Location getLastSentLocation() {
        return _lastSentLocation;
    }
    public float getLocationUpdate() {
        return _locationUpdate;
    }

    public int getLocationUpdateChangedLimit() {return _userLocationUpdateChangedLimit;}

	/**
	 * Add Activity as LocationChangedListener for receiving callbacks when the location changes.
	 * @param li
	 */
	public void setLocationChangedListener(LocationChangedListener li){
	    // Duplicates are not filtered, so a listener added twice is notified twice.
	    locationChangedListeners.add(li);
    }

	/**
	 * Remove the provided location changed listener
	 * @param li
	 */
	public void removeLocationChangedListener(LocationChangedListener li) {
	    // Removes one occurrence, matched with equals.
	    locationChangedListeners.remove(li);
    }

	/**
	 * Comma-separated entries; one without a domain is completed with the SIP domain in
	 * isEmergencyNumber.
	 */
	private String _emergencyNumbers = "";
	private Location _currentLocation = null;
	private Location _lastSentLocation = null;
	private float _locationUpdate = 0; //Distance to last sent location in meters.

	/**
	 * Set by call and onIncomingCall and cleared by onCallClosed; gates all location sending.
	 */
	private boolean _currentCallIsEmergencyNumber = false;
	private boolean _sendUserLocationOnEmergencyCall = false;
	private boolean _trackUserLocation = false;

	/**
	 * Default movement limit in meters, used until setUserLocationUpdateChangedLimit changes it.
	 */
	private int _LOCATION_UPDATE_MINIMUM_DISTANCE_CHANGE = 50;
	private int _userLocationUpdateChangedLimit = _LOCATION_UPDATE_MINIMUM_DISTANCE_CHANGE;

    /**
     * Return true if the provided address matches a sip address provided by the user.
	 * Any prefix up to the first ":" is ignored.
     * @param address Checked address
     * @return
     */
    public boolean isEmergencyNumber(String address) {
        if (_emergencyNumbers == null || _emergencyNumbers.isEmpty() || address == null || address.isEmpty())
            return false;


		// Everything up to and including the first colon is dropped, so the scheme goes. Example:
		// sip:100@dom becomes 100@dom.
		if(address.contains(":") && address.length() > 1) {
			address = address.substring(address.indexOf(":")+1);
		}


		for(String emergencyNumber : _emergencyNumbers.split(",")) {
			//Complete to full sip addresses
			if(!emergencyNumber.contains("@")) {
				// An entry without @ gets the current SIP domain. Example: with domain dom the
				// entry 100 becomes 100@dom and matches the address above; a port held in the
				// domain becomes part of the entry.
				emergencyNumber = emergencyNumber + "@" + getDomain();
			}

			// Entries are used untrimmed and compared with the address ignoring case.
			if(address.toLowerCase().equals(emergencyNumber.toLowerCase())) {
				return true;
			}
		}

        return false;
    }

    /**
     * Updates the list of emergency numbers.
     * @param emergencyNumbers Comma spearated list of emergency numbers.
     */
    public void setEmergencyNumbers(String emergencyNumbers) {
        // Stored as given; null is accepted and makes isEmergencyNumber return false.
        _emergencyNumbers = emergencyNumbers;
    }

    public String getEmergencyNumbers() {
        return _emergencyNumbers;
    }

	public void setSendUserLocationOnEmergencyCall(boolean sendUserLocationOnEmergencyCall) {
		_sendUserLocationOnEmergencyCall = sendUserLocationOnEmergencyCall;
	}

	public boolean getSendUserLocationOnEmergencyCall() {
		return _sendUserLocationOnEmergencyCall;
	}

	public void setTrackUserLocation(boolean trackUserLocation) {
		this._trackUserLocation = trackUserLocation;
	}

	public boolean getTrackUserLocation() {
		return this._trackUserLocation;
	}

	public void setUserLocationUpdateChangedLimit(int limitInMeters) {
		// Negative values are ignored; 0 is accepted, so then any movement above 0 m triggers a
		// send.
		if(limitInMeters <= -1)
			return;
		_userLocationUpdateChangedLimit = limitInMeters;
	}

	public int getUserLocationUpdateChangedLimit() {
		return _userLocationUpdateChangedLimit;
	}

	/**
	 * Start trying to update current location.
	 */
	public void StartLocationUpdates() {
		// trigger a Location provider to connect to.
		_locationManager.Connect();
		_locationManager.startLocationUpdates();
	}

	/**
	 * Stop location updates.
	 */
	public void stopLocationUpdates() {
		_locationManager.stopLocationUpdates();
	}

	/**
	 * Synchronized on the class; returns null until init has run.
	 */
	public static final synchronized Core getInstance() {
		return instance;
	}
	
	/**
	 * Returns the LinphoneManager instance.
	 * @return LinphoneManager
	 */
	public LinphoneManager getLinphoneManager() {
		return linphoneManager;
	}

	/**
	 * Picks sips: or sip: from isTlsEnabled; parseIncomingAddress splits caller addresses on this
	 * prefix.
	 */
	public String getSipPrefix()
	{
		if (isTlsEnabled())
			return "sips:";
		return "sip:";
	}

	public List<CallLogItem> getCallHistoryList() {
		return callHistoryList;
	}
	
	public CallLogItem getCallHistoryListItem(int callLogPosition) {
		// Throws IndexOutOfBoundsException for a position outside the list, unlike
		// getContactsListItem.
		return callHistoryList.get(callLogPosition);
	}
	
	public List<ContactItem> getContactsList() {
		return mmxContactsList;
	}
	
	public ContactItem getContactsListItem(int contactListPosition) {
		// An empty list or a negative or too large position yields null instead of an exception.
		if (mmxContactsList.size() < 1 || contactListPosition < 0 || contactListPosition >= mmxContactsList.size())
			return null;

		return mmxContactsList.get(contactListPosition);
	}
	
	public String getCurrentSipAddress() {
		// A null or blank address falls back to the sip preference and is cached in the field; an
		// empty preference leaves it empty, so the lookup repeats next time.
		if (this.currentSipAddress == null || this.currentSipAddress.trim().isEmpty()) {
			this.currentSipAddress = Preferences.get("sip", "");
		}
		
		return this.currentSipAddress;
	}

	public String getMediaMailAdminAddress() {
		return mediaMailAdminAddress;
	}

	public String getFirewallSettingsTestAddress() {
		return firewallSettingsTestAddress;
	}

	public int getDesiredStartTab() {
		return desiredStartTab;
	}

	public int getDefaultStartTab() {
		return defaultStartTab;
	}
	
	/**
	 * True when the address starts with the user part of the admin address plus a fixed marker,
	 * with or without a sip: or sips: scheme; no admin address means false. strCallAddress must be
	 * non-null.
	 */
	public boolean isCallToMediaMail(String strCallAddress) {
		boolean result = false;
		
		String mediaMailServerAddress = getMediaMailAdminAddress();
		
		if (mediaMailServerAddress == null)
			return result;
		
		// Part 0 is the text before the first @, or the whole address when it has none.
		String[] arrAddressParts = mediaMailServerAddress.split("@");
		
		// Should indeed have 2 parts, username and domain
		if (arrAddressParts.length == 0)
			return result;
		
		String strMediaMailPrefix = arrAddressParts[0] + "_MN_";
		
		if (strCallAddress.startsWith("sips:" + strMediaMailPrefix)) {
			result = true;
		} else if (strCallAddress.startsWith("sip:" + strMediaMailPrefix)) {
			result = true;
		} else if (strCallAddress.startsWith(strMediaMailPrefix)) {
			result = true;
		}

		return result;
	}

	public Settings getSettings() {
		return settings;
	}
	
	public int getTextSetting() {
		return textSetting;
	}

	public int getLoginError() {
		return loginError;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDomain() {
		return domain;
	}

	public String getHttpDomain() {
		return httpDomain;
	}

	public String getDisplayAddress() {
		return displayAddress;
	}

	public String getDisplaySipAddress() {
		return displaySipAddress;
	}

	public String getVersionName() {
		return versionName;
	}

	/**
	 * Appended to the user agent in init; a null resource text becomes empty.
	 */
	public String getUserAgentExtra() {
		String extra = myMMXtcApplication.getContext().getString(R.string.config_user_agent_extra);

		return extra == null ? "" : extra;
	}

	public String getGcmToken() {
		return gcmToken;
	}

	public String getGcmAuthorizedEntity() {
		return gcmAuthorizedEntity;
	}

	public int getRingingTimeout() {
		return ringingTimeout;
	}

	public Drawable getNoWebCamDrawable() {
		return noWebCamDrawable;
	}

	public synchronized NetworkProtocol getProtocol() {
		return NetworkProtocol.Tcp;
	}

	public synchronized int getCamerDeviceId()
	{
        return linphoneManager.getCameraDeviceId();
	}

	public List<String> getVideoCodecs() {
		return videoCodecs;
	}

	public List<String> getAudioCodecs() {
		return audioCodecs;
	}

	public List<String> getTextCodecs() {
		return textCodecs;
	}

	public List<String> getVisibleTabs() {
		return visibleTabs;
	}

	public List<Message> getMessages() {
		return messages;
	}
	
	/**
	 * Stops after removing the first message whose id equals that of messageToDelete.
	 */
	public void deleteMesage(Message messageToDelete) {
		Iterator<Message> iMessages = messages.iterator();
		
		while (iMessages.hasNext()) {
			Message currentMessage = iMessages.next();
			
			if (currentMessage.getId().equals(messageToDelete.getId())) {
				iMessages.remove();
				return;
			}
		}
	}
	
	public List<ContactItem> getServiceContacts() {
		return serviceContacts;
	}

	public Handler getUiHandler() {
		return uiHandler;
	}
	
	public boolean isDialogDismissed() {
		return isDialogDismissed;
	}
	
	// returns true if any new messages have not been marked as read yet
	public boolean haveUnreadMessages() {
        // A list replaced with null through setMessages counts as having nothing unread.
        if (messages == null) {
            return false;
        }
		for (Message m : messages) {
			if (!m.isRead()) {
				return true;
			}
		}
		return false;
	}

	public boolean haveMissedCalls() {
		return haveMissedCalls;
	}

	public void setHaveMissedCalls(boolean haveMissedCalls) {
		this.haveMissedCalls = haveMissedCalls;
	}

	public synchronized boolean isStreamsInitialized()
	{
		return true;
	}

	public synchronized boolean isUsingStun()
	{
		return false;
	}
	
	public boolean canCall() {
		return canCall;
	}
	
	public boolean isBackground() {
		return isBackground;
	}
	
	public boolean isInsideCallView() {
		return isInsideCallView;
	}

	public boolean isShowingCallOptions() {
		return isShowingCallOptions;
	}
	
	public boolean isVideoAvailable() {
		return videoAvailable;
	}
	
	public boolean isAudioAvailable() {
		return audioAvailable;
	}
	
	public boolean isTextAvailable() {
		return textAvailable;
	}
	
	public boolean isVideoAgreed() {
		return videoAgreed;
	}
	
	public boolean isAudioAgreed() {
		return audioAgreed;
	}
	
	public boolean isTextAgreed() {
		return textAgreed;
	}
	
	public boolean isCallUsingVideo() {
		return callUseVideo;
	}

	public boolean isCallUsingAudio() {
		return callUseAudio;
	}

	public boolean isCallUsingText() {
		return callUseText;
	}

	public boolean isCallDtmfActive() {
		return callDtmfActive;
	}
	
	public boolean isCameraMuted() {
		return isCameraMuted;
	}

	public boolean isMicMuted() {
		return isMicMuted;
	}

	public boolean isSpeakerActive() {
		return isSpeakerActive;
	}
	
	public boolean isServiceBound() {
		return isServiceBound;
	}

	public boolean isScreenInactive() {
		return isScreenInactive;
	}
	
	public boolean isUsingMediaProxy() {
		return isUsingMediaProxy;
	}
	
	public boolean isUsingMediaProxyNew() {

			return false;

	}

	public boolean isNetworkSolved() {
		return isNetworkSolved;
	}
	
	public boolean isComingFromCall() {
		return isComingFromCall;
	}
	
	public boolean isAllowedToSaveText() {
		return isAllowedToSaveText;
	}

	public boolean isSrtpEnabled() {
		return isSrtpEnabled;
	}

	public boolean isDebugEnabled() {
		return isDebugEnabled;
	}

	public void setIsAllowedToSaveText(boolean value) {
		this.isAllowedToSaveText = value;
	}
	
	public void setIsSrtpEnabled(boolean value) {
		this.isSrtpEnabled = value;
	}

	/**
	 * Also persisted to Settings once init has created it.
	 */
	public void setUsingMediaProxy(boolean value) {
		isUsingMediaProxy = value;
		
		if (settings != null) {
			settings.setUseMediaProxyValue(isUsingMediaProxy);
		}
		
	}
	
	/**
	 * Reads the screen_type string resource and compares it with tablet ignoring case.
	 */
	public boolean isTablet() {
		String strScreen = myMMXtcApplication.getContext().getString(R.string.screen_type);
		if (strScreen.equalsIgnoreCase("tablet")) {
			return true;
		} else {
			return false;
		}
		
	}
	
	public String getCurrentReceivedChat() {
		return currentReceivedChat.toString();
	}
	
	public String getCurrentSentChat() {
		return currentSentChat.toString();
	}
	
	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	/**
	 * Kept so updateMainTabIcons can redraw their indicator icons.
	 */
	public void setMainTabVariableButtons(TabViewButton historyTabButton, TabViewButton messagesTabButton) {
		this.historyTabButton = historyTabButton;
		this.messagesTabButton = messagesTabButton;
	}
	
	public void setIsComingFromCall(boolean value) {
		this.isComingFromCall = value;
	}

	public void setIsPastSplash(boolean isPastSplash) {
		this.isPastSplash = isPastSplash;
	}

	public void setCanCall(boolean canCall) {
		this.canCall = canCall;
	}

    /**
     * Only the manager's call media change here; the callUse flags are derived separately in
     * preCallInitialize.
     */
    public void setUseAudio(boolean value) {
        if (linphoneManager != null)
            linphoneManager.setUseAudioInCall(value);
    }

    public void setUseVideo(boolean value) {
        if (linphoneManager != null)
            linphoneManager.setUseVideoInCall(value);
    }

	public void setUseText(boolean value) {
		if (linphoneManager != null) {
		}
	}
	
	public void setDesiredStartTab(int value) {
		desiredStartTab = value;
	}

	public void setRingingTimeout(int value) {
		ringingTimeout = value;
	}

	public void setLoginError(int value) {
		loginError = value;
	}

	public void setSipDomain(String value) {
		domain = value;
	}
	
	public void setGcmToken(String value) {
		gcmToken = value;
	}
	
	public void setGcmAuthorizedEntity(String value) {
		gcmAuthorizedEntity = value;
	}
	
	/**
	 * Trims the value and stores it as both the HTTP and the SIP domain; call setSipDomain
	 * afterwards to give the SIP side a different value. A null value throws.
	 */
	public void setDomain(String value) {
		httpDomain = value.trim();
		domain = httpDomain;
	}

	/**
	 * The tab is looked up in the current visibleTabs, matched ignoring case, and the getTabValue of
	 * its lower-case name becomes both the desired and the default start tab. Returns false and
	 * leaves both unchanged when no tab matches.
	 */
	public boolean setStartTab(String value) {
		
		for (int i = 0; i < visibleTabs.size(); i++) {
			if (visibleTabs.get(i).equalsIgnoreCase(value)) {
				// The first match wins. Example: a visible tab Dialer matches dialer, lower-cases
				// to dialer and yields 2; a matched name with no fixed rank stores 1000.
				desiredStartTab = getTabValue(visibleTabs.get(i).toLowerCase());
				defaultStartTab = desiredStartTab;
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Going to background schedules the keep-alive job and returning cancels it, so the
	 * jobDispatcher created in init must exist.
	 */
	public void setIsBackground(boolean value) {
		isBackground = value;

		if (isBackground) {
		    // when going into background state, start the job service.
            // Will be stopped when going into the foreground again.
            this.startJobService();
        } else {
		    this.stopJobService();
        }
	}

	public void setIsInsideCallView(boolean value) {
		isInsideCallView = value;
	}
	
	public void setScreenIsInactive(boolean value) {
		isScreenInactive = value;
	}

	public void setDisplayAddress(String value) {
		this.displayAddress = value;
	}
	
	public void setDisplaySipAddress(String value) {
		this.displaySipAddress = value;
	}

	/**
	 * Tells the manager which network is in use, then reapplies the bitrate limits for both
	 * networks.
	 */
	public void setNetworkType(boolean useWifi)
	{
		if (linphoneManager != null)
            linphoneManager.setUsingWifi(useWifi);

		this.setBitrates();
	}

	public void setBitrates()
	{
		// Each settings level is mapped to a configured limit. Example: Wi-Fi level 1 and mobile
		// level 5 give limitBandwidthLevel2 and limitBandwidthLevel3. getSettings must be
		// non-null, so init must have finished.
		int wifiPref = this.getBandwidthLimit(this.getSettings().getWifiBandwidth());
		int dataPref = this.getBandwidthLimit(this.getSettings().getMobileDataBandwidth());

		Log.d("myMMXtc", "setBitrates: wifiBitrate="+wifiPref+", mobileDataBitrate="+dataPref);

		if (linphoneManager != null) {
            linphoneManager.setBitrates(wifiPref, dataPref);
        }
	}

	public void setTextSetting(int value) {
		this.textSetting = value;
	}
	
	/**
	 * Bit 1 is text, bit 2 audio and bit 4 video. Example: 5 is binary 101, so text and video are
	 * available and audio is not.
	 */
	public void setAvailableMedia(int value) {
		
		this.textAvailable = (value & 1) > 0 ? true : false;
		this.audioAvailable = (value & 2) > 0 ? true : false;
		this.videoAvailable = (value & 4) > 0 ? true : false;

		// Audio additionally needs the user's audio setting; settings must be non-null here.
		setUseAudio(this.audioAvailable && settings.isUseAudio());
		setUseVideo(this.videoAvailable);
		setUseText(this.textAvailable);
	}
	
	public void setIsShowingCallOptions(boolean value) {
		isShowingCallOptions = value;
	}
	
	public void setIsServiceBound(boolean value) {
		this.isServiceBound = value;
	}

	public void setIsCallDtmfActive(boolean value) {
		this.callDtmfActive = value;
	}

	public void setIsNetworkSolved(boolean value) {
		isNetworkSolved = value;
	}

	public void setMediaPortRange(int startPort, int endPort) {
	    if (linphoneManager != null)
		    linphoneManager.setMediaPortRange(startPort, endPort);
	}
	
	/**
	 * @param policy the encryption policy
	 */
	public void setEncryption(int policy)
	{
        if (linphoneManager != null)
            linphoneManager.setEncryptionPolicy(policy);
	}

	public void setUseAutomaticGainControl(boolean value)
	{
	    if (linphoneManager != null) {
	    }

	}

	public void setUseEchoCancellation(boolean on)
	{
	    if (linphoneManager != null)
		    linphoneManager.setEchoCancellation(on);
	}
	


	
	/**
	 * Entries are trimmed only after the empty check, so the list is replaced each call and then
	 * reordered. setStartTab looks the tab up in this list, so it must be called afterwards.
	 */
	public void setVisibleTabs(String value) {

		// if null or empty, set the normal, default ones
		if (value == null || value.isEmpty())
			value = "history,contacts,dialer,messages";
		
		visibleTabs.clear();
		
		// Example: history, dialer,contacts splits into three parts that are trimmed to history,
		// dialer and contacts and then reordered to history, contacts, dialer.
		String[] arr = value.split(",");
		
		for (String s : arr) {
			if (s != null && !s.equals(",") && !s.equals("")) {
				visibleTabs.add(s.trim());
			}
		}
		
		this.reOrderVisibleTabs();
	}
	
	// the tabs do not necessarily come in the right order in the tabFragment, so 
	// we enforce the correct order here
	private void reOrderVisibleTabs() {
		// Repeats passes, restarting at index 0 after every swap, until a full pass swaps nothing.
		// Each swap fixes one out-of-order pair, so the loop ends; equal ranks are never swapped,
		// so unknown tabs keep their relative order at the end.
		boolean needsToContinue;
		
		do {
			needsToContinue = false;
			
			// iterate thru the array until it is fully sorted
			for (int i = 0; i < visibleTabs.size()-1; i++) {
				if (this.swapVisibleTabArrayPlacement(i)) {
					needsToContinue = true;
					break;
				}
			}
		} while (needsToContinue);
	}
	
	/**
	 * Matching is case-sensitive, so only the exact lower-case names get ranks 0 to 4.
	 */
	private int getTabValue(String tabName) {
		
		// unknown tabs get the value 1000 and are placed last
		if (tabName.equals("history"))
			return 0;
		if (tabName.equals("contacts"))
			return 1;
		if (tabName.equals("dialer"))
			return 2;
		if (tabName.equals("messages"))
			return 3;
		if (tabName.equals("settings"))
			return 4;

		return 1000;		
	}
	
	// the idea is this is called repeatedly, with a boolean return value indicating if the elements were swapped
	// at a specific index i, or not. If they are swapped, we always have to rerun the method
	private boolean swapVisibleTabArrayPlacement(int i) {
		// Swaps only when the left rank is strictly greater; i+1 is valid because the caller stops
		// at size()-1.
		String currentTabName = visibleTabs.get(i);
		String nextTabName = visibleTabs.get(i+1);
		
		if (getTabValue(currentTabName) > getTabValue(nextTabName)) {
			visibleTabs.set(i, nextTabName);
			visibleTabs.set(i+1, currentTabName);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A partial wake lock keeps the CPU running; releaseWakelock releases it and clears the field.
	 */
	public void aquireWakelock()
	{
		PowerManager pm = (PowerManager) myMMXtcApplication.getContext().getSystemService(Context.POWER_SERVICE);
		wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myMMXtc:DoNjfdhotDimScreen");
		wakelock.acquire();
	}

	public void releaseWakelock()
	{
		// Without a held lock this does nothing, so a repeated call has no effect.
		if(wakelock != null) {
			wakelock.release();
			wakelock = null;
		}
	}

	private PowerManager.WakeLock wakelock;

	/**
	 * @param ip The IP address to route SIP traffic trough.
	 */
	public void setRoute(String ip)
	{
        if (linphoneManager != null)
            linphoneManager.setRoute(ip);
	}

	public void setCurrentSipAddress(String value) {
		this.currentSipAddress = value;
	}

	public void setMediaMailAdminAddress(String value) {
		this.mediaMailAdminAddress = value;
	}

	public void setFirewallSettingsTestAddress(String value) {
		this.firewallSettingsTestAddress = value;
	}

    /**
     * Reads the current resource configuration, so it reflects the orientation at the moment of
     * the call.
     */
    public boolean isLandscape() {
        return myMMXtcApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public synchronized void setProtocol(NetworkProtocol protocol)
	{
        if (linphoneManager != null)
            linphoneManager.setProtocol(protocol);
	}

    /**
     * The reference is stored as is, so later changes made by the caller show through getMessages.
     */
    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }
    
	public void setServiceContacts(List<Map<String, String>> serviceContacts) {
		
		// Reusing and emptying the existing list keeps a reference returned by getServiceContacts
		// pointing at the new contents.
		if (this.serviceContacts != null)
			this.serviceContacts.clear();
		else
			this.serviceContacts = new ArrayList<ContactItem>();
		
		for (Map<String, String> contact : serviceContacts) {
			
			ContactItem contactItem = new ContactItem();
			contactItem.setDisplayName(contact.get("text"));
			contactItem.setSipAddress(contact.get("address"));
			contactItem.setImageUrl(contact.get("icon"));
			contactItem.setQuickDial(contact.get("quickDial"));
			// Every service contact gets the same id, -100.
			contactItem.setId(-100);
			
			// 2 lists are kept with the same objects, one for completely internal, and one containing
			// everything. That list also contains internal contacts
			this.serviceContacts.add(contactItem);
			// The combined contacts list is appended to and not cleared here, so it gains these
			// entries on every call.
			getContactsList().add(contactItem);
		}
	}
	
	/**
	 * Appends each map as a new ContactItem to the shared contacts list without clearing it first.
	 */
	public void setUserContacts(List<Map<String, String>> contacts) {
		
		for (Map<String, String> contact : contacts) {
			
			ContactItem contactItem = new ContactItem();
			String nullSafeId = contact.get("id");
			
			// A missing id leaves the item's default; a non-numeric one makes Integer.parseInt
			// throw NumberFormatException and stops the loop.
			if(nullSafeId != null) {
				contactItem.setId(Integer.parseInt(nullSafeId));
			}
			
			contactItem.setDisplayName(contact.get("text"));
			contactItem.setSipAddress(contact.get("address"));
			contactItem.setImageUrl(contact.get("icon"));
			contactItem.setInfo(contact.get("info"));
			contactItem.setQuickDial(contact.get("quickDial"));
			
			getContactsList().add(contactItem);
		}
	}

	public void setUserInfo(String username, String password) {
		// Both values are trimmed, so a null argument throws.
		this.username = username.trim();
		this.password = password.trim();
	}
	
	public void setCurrentSentChat(String currentSentChat) {
		this.currentSentChat = currentSentChat;
	}
	
	/**
	 * True only for a non-null, non-empty test address.
	 */
	public boolean hasFirewallSettingsTestAddress() {
		return this.getFirewallSettingsTestAddress() != null && !this.getFirewallSettingsTestAddress().isEmpty();
	}
	
	public void startCallDebugTimer(final InCallStatsCallback callback) {
		// Any running statistics timer is stopped first, so only one reports at a time.
		if (callDebugStatsTimer != null)
			stopCallDebugTimer();

		callDebugStatsTimer = new Timer();
		
		// First run after 500 ms, then every 2000 ms at a fixed rate; the timer thread only posts
		// to uiHandler, so stats are gathered and the callback runs on that handler's thread.
		callDebugStatsTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				
				getUiHandler().post(new Runnable() {
					public void run() {
						
						InCallStats videoStats = null;
						InCallStats audioStats = null; 
						InCallStats textStats = null;
						
						// Each media type is queried only when the call uses it; the others stay
						// null for the callback.
						if (!isCallNull()) {
							// stream types: 0 = video, 1 = audio, 2 = text
							if (isCallUsingVideo())
								videoStats = getRtpStats(0);
							
							if (isCallUsingAudio())
								audioStats = getRtpStats(1);
							
							if (isCallUsingText())
								textStats = getRtpStats(2);

							String localVideoSize = getVideoSize(true);
							String remoteVideoSize = getVideoSize(false);
							
							callback.onStats(videoStats, audioStats, textStats, localVideoSize, remoteVideoSize);
						} else {
							// the call ended without us having noticed it, so stop the timer we are running
							// so it's not wasting resources
							stopCallDebugTimer();
						}
					}
				});
			}
		}, 500, 2000);
	} 
	
	/**
	 * Returns the current video frame size for ourselves, or for the remote party if applicable.
	 * @param forUs Returns the size for ourselves if true. For the remote if false.
	 * @return
	 */
	private String getVideoSize(boolean forUs) {

		if (linphoneManager != null) {
			VideoSize vs = this.linphoneManager.getCallVideoSize(forUs);
			int fps = this.linphoneManager.getCallFps(forUs);
			if (vs != null) {
				// Example: 640 by 480 at 30 fps gives (640x480@30); with no manager or no size the
				// text is empty.
				return "(" + vs.width + "x" + vs.height + "@" + fps + ")";
			}
		}

		return "";

	}
	
	/**
	 * Get the current RTP stats from the current call.
	 * @param streamType Video, audio or text.
	 * @return
	 */
	private InCallStats getRtpStats(int streamType) {

		if (linphoneManager != null) {
            // Null when there is no manager.
            return linphoneManager.getCallStats(streamType);
        }

		return null;

	}
	
	public void stopCallDebugTimer() {
		
		// cancel stops further runs and purge drops cancelled tasks; nulling the field lets
		// startCallDebugTimer create a new timer. Does nothing when no timer runs.
		if (callDebugStatsTimer != null) {
			callDebugStatsTimer.cancel();
			callDebugStatsTimer.purge();
			callDebugStatsTimer = null;
		}
	}

    public void enableSpeaker(boolean enable) {

        // Stored first so isSpeakerActive reflects the request whichever routing path runs below.
        isSpeakerActive = enable;

        AudioManager am = (AudioManager) myMMXtcApplication.getContext()
                .getSystemService(Context.AUDIO_SERVICE);

        // On devices the library flags, the audio mode is switched to in-call for the speaker and
        // back to normal otherwise.
        if (Hacks.needGalaxySAudioHack()) {
            am.setMode(enable ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL);
        }

        // Below API level 5 the older setRouting call chooses speaker or earpiece; later releases
        // use setSpeakerphoneOn.
        if (Version.sdkStrictlyBelow(Version.API05_ECLAIR_20)) {
            am.setRouting(AudioManager.MODE_NORMAL, isSpeakerActive
                    ? AudioManager.ROUTE_SPEAKER
                    : AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
        } else {
            am.setSpeakerphoneOn(isSpeakerActive);
        }

    }
    
    /**
     * Reads the agreed media from the manager, which must be non-null, and uses a medium only if
     * available and agreed. Example: video available but not agreed gives callUseVideo false;
     * audio also needs the audio setting.
     */
    public void preCallInitialize() {
    	
    	videoAgreed = linphoneManager.callHasVideo();
        audioAgreed = linphoneManager.callHasAudio();
        textAgreed = linphoneManager.callHasText();
        
        callUseVideo = videoAvailable && videoAgreed;
        callUseAudio = audioAvailable && settings.isUseAudio() && audioAgreed;
        callUseText = textAvailable && textAgreed;
        // Per-call toggles, mute states and chat buffers start fresh so nothing carries over from
        // an earlier call.
        callTextBackgroundActive = false;
        callDtmfActive = false;
        isCameraMuted = false;
        isMicMuted = false;
        isSpeakerActive = false;
        isShowingCallOptions = false;
        textSetting = 0;

        currentReceivedChat = new StringBuffer();
		currentSentChat = new String();
    }

	private void copyNoWebCamImage(Context c, String strDestination) {
	    // copy the image used when there is no webcam into the home dir
		File jpgOutFile = new File(strDestination, "static_image.jpg");

		// Streams the asset into the files directory, overwriting any earlier copy; any failure is
		// swallowed so init continues and the later load logs instead.
		try (InputStream coreInputStream = c.getAssets().open("static_image.jpg");
				FileOutputStream fos = new FileOutputStream(jpgOutFile)) {
			byte[] buffer = new byte[4096];
			int sizeRead = 0;

			// read returns -1 only at end of stream, so every chunk is written, and a 0-byte read
			// writes nothing.
			while ((sizeRead = coreInputStream.read(buffer, 0, buffer.length)) >= 0) {
				fos.write(buffer, 0, sizeRead);
			}

			fos.flush();
		} catch (Exception e) {

		}
	}

	/**
	 * Called once at application start to configure the core.
	 *
	 * @param ctx
	 *            the activity context
	 */
	public synchronized void init(final Context ctx, String sipVersionName) {
		// Published first so code reached from the steps below can already use getInstance.
		instance = this;

		// the FirebaseJobDispatcher is used for the keep-alive job while in background
		this.jobDispatcher = new FirebaseJobDispatcher(
				new GooglePlayDriver(ctx));

		// Bound to the looper of the thread that calls init, so init must run on a thread with a
		// looper; every UI runnable in this class is posted here.
		uiHandler = new Handler();

        String debugEnabled = ctx.getString(R.string.config_debug);
        // Only the text true, in any case, enables the flag; the HD flag below works the same way.
        isDebugEnabled = debugEnabled != null && debugEnabled.equalsIgnoreCase("true");

		String hdVideoEnabled = ctx.getString(R.string.config_enable_hd_video);
		isHDVideoEnabled = hdVideoEnabled != null && hdVideoEnabled.equalsIgnoreCase("true");

		this.versionName = sipVersionName;
		// The user agent is a fixed prefix, the version name and the configured extra.
		this.userAgent = "myMMXtc-android-" + sipVersionName + this.getUserAgentExtra();

		linphoneManager = new LinphoneManager(ctx, this.userAgent);

		// Create the location manager once and forward its location changes.

		if(_locationManager == null) {
			// Created only once even if init runs again; its fixes are routed into
			// setCurrentLocation.
			_locationManager = new LocationManager(ctx);
			_locationManager.setLocationChangedListener(new LocationChangedListener() {
				@Override
				public void onLastKnownLocationChanged(Location newLocation) {
					setCurrentLocation(newLocation);
				}
			});
		}

		Log.d("myMMXtc", "Core.init() isExited=" + isExited());

		// Reused across repeated init calls, but its own init runs every time.
		if (connectionManager == null)
			connectionManager = new ConnectionManager();
		
		connectionManager.init(ctx);
		
		// if the service is running, tell it to enter background
		CoreService coreService = CoreService.getInstance();
		// An already running service is told to enter its background state.
		if (coreService != null)
			coreService.enterBackground();

		String imagePath = ctx.getFilesDir() + File.separator + "static_image.jpg";
        // The copy and the load below use the same files-directory path, so the drawable comes
        // from the fresh copy; a failed load leaves noWebCamDrawable null.
        copyNoWebCamImage(ctx, ctx.getFilesDir() + File.separator);

		if (linphoneManager != null)
			linphoneManager.setStaticPicture(imagePath);

		try (FileInputStream imageStream = new FileInputStream(imagePath)) {
			noWebCamDrawable = Drawable.createFromStream(imageStream, null);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A new timer is created on every init.
		iterateTimer = new Timer();

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// After setExited, ticks still fire but do nothing.
				if (isExited()) {
					Log.d("myMMXtc", "iterateTimer is running but Core is exited.");
					return;
				}

				// Additions are applied before removals, so a listener added and removed within
				// one tick ends up removed.
				synchronized (eventListenersToAdd) {
					for (CoreEventListener listener : eventListenersToAdd) {
						eventListeners.add(listener);
					}

					eventListenersToAdd.clear();
				}

				synchronized (eventListenersToRemove) {
					for (CoreEventListener listener : eventListenersToRemove) {
						eventListeners.remove(listener);
					}

					eventListenersToRemove.clear();
				}

				// when the activity is killed the removeEventListener should have been called as well but, just in case, clean up...
				for (int i = eventListeners.size() - 1; i >= 0; i--) {
					// Walking from the end means a removal never shifts an index still to be
					// visited.
					if (eventListeners.get(i) == null)
						eventListeners.remove(i);
				}

				// Drives the manager's event loop on the timer thread, after listener changes for
				// this tick are in place.
				iterateCore();
			}
		};

		// Starts immediately with a 100 ms fixed-rate period.
		iterateTimer.scheduleAtFixedRate(task, 0, 100);

		// Created last, so settings-based methods such as setBitrates or setAvilableCodecs must
		// not run before init returns.
		settings = new Settings();
	}

	/**
	 * Unconditionally refresh registers
	 */
	public synchronized void refreshRegister() {
		// Cleared again by onRegistrationSuccess or onRegistrationFailure.
		ongoingSipRegistration = true;
        if (linphoneManager != null)
            linphoneManager.refreshRegisters();
	}

	public synchronized void iterateCore() {
		if (linphoneManager != null)
            linphoneManager.iterateCore();
	}

	/**
	 * Process the codecs provided by the server at logon and other times this may change.
	 *
	 * @param strVideoCodecs
	 *            Video codecs comma separated with clock rate, e.g. H263/90000,H264/90000
	 * @param strAudioCodecs
	 *            Audio codecs comma separated with clock rate, e.g. PCMU/8000,PCMA/8000
	 * @param strTextCodecs
	 *            Text codecs comma separated with clock rate, e.g. TCLab/3000
	 */
	public void setAvilableCodecs(String strVideoCodecs, String strAudioCodecs, String strTextCodecs) {
		// The old lists are emptied first so the result reflects only the given strings.
		clearCodecs();

		if (strVideoCodecs != null) {
			settings.setVisibleVideoCodecs(splitCodecString(strVideoCodecs));
			videoCodecs.addAll(splitCodecString(strVideoCodecs));
		}

		if (strAudioCodecs != null) {
			settings.setVisibleAudioCodecs(splitCodecString(strAudioCodecs));
			audioCodecs.addAll(splitCodecString(strAudioCodecs));
		}

		// Example: T140/1000,red/1000 splits to T140 and red; the last entry whose lower-case name
		// contains red is removed, leaving T140. At most one entry is removed.
		if (strTextCodecs != null) {
			List<String> tmpList = splitCodecString(strTextCodecs);

			// remove the (last) RED codec from the text codecs
			int iRemoveIndex = -1;
			for (int i = 0; i < tmpList.size(); i++) {
				if (tmpList.get(i).toLowerCase().contains("red")) {
					iRemoveIndex = i;
				}
			}

			if (iRemoveIndex > -1)
				tmpList.remove(iRemoveIndex);

			settings.setVisibleTextCodecs(tmpList);
			textCodecs.addAll(tmpList);
		}

		// A null or empty codec string leaves its list empty, which marks that medium unavailable;
		// nothing here sets availability back to true.
		if (videoCodecs.size() == 0) {
			videoAvailable = false;
			setUseVideo(false);
		}

		if (audioCodecs.size() == 0) {
			audioAvailable = false;
			setUseAudio(false);
		}

		if (textCodecs.size() == 0) {
			textAvailable = false;
			setUseText(false);
		}

		// The saved user choices are then applied to the received lists.
		applyCodecSettings();
	}

	/**
	 * Remove all codecs from the listing. This clears what has been retrieved from
	 * the login, and saved from user settings changes.
	 */
	public void clearCodecs() {
		videoCodecs.clear();
		audioCodecs.clear();
		textCodecs.clear();
	}

	/**
	 * Example: PCMU/8000, PCMA/8000 gives PCMU and PCMA; text after the first slash is dropped and
	 * the rest trimmed.
	 */
	private List<String> splitCodecString(String codecString) {
		List<String> result = new ArrayList<String>();
		// split codec/rate pairs
		String[] arrCodecEntries = codecString.split(",");
		for (String codec : arrCodecEntries) {
			if (codec.length() > 0 && !codec.equals("")) {
				String codecValue = codec;
				if (codec.contains("/")) { // remove the rate part, only the codec name is kept
					codecValue = codec.split("/")[0].trim();
				} else {
					codecValue = codec.trim();
				}

                // Entries are kept only while a manager exists, so with no manager every list
                // comes back empty.
                if (linphoneManager != null)
                    result.add(codecValue);
			}
		}
		return result;
	}

	/**
	 * Uses the manager path when a manager exists and the addCodec path otherwise.
	 */
	public void applyCodecSettings() {
		Log.d("myMMXtc", "applying codec settings...");
		// stream types: 0 = video, 1 = audio, 2 = text
        if (linphoneManager != null) {
            applyCodecsForLinphoneManager(0, videoCodecs, settings.getSavedVideoCodecs());
            applyCodecsForLinphoneManager(1, audioCodecs, settings.getSavedAudioCodecs());
            applyCodecsForLinphoneManager(2, textCodecs, settings.getSavedTextCodecs());
        } else {
		applyCodecs(0, videoCodecs, settings.getSavedVideoCodecs());
		applyCodecs(1, audioCodecs, settings.getSavedAudioCodecs());
		applyCodecs(2, textCodecs, settings.getSavedTextCodecs());
		}
	}

    /**
     * Keeps, in server order, the received codecs whose saved entry is checked, lower-cases them
     * and hands the list to the manager. Example: received H264 and VP8 with only H264 checked
     * sends h264 alone; a codec absent from savedList is dropped.
     */
    public void applyCodecsForLinphoneManager(int streamType, List<String> receivedList, List<CodecSettingItem> savedList) {
        // first remove all saved codecs before setting new ones
        this.clearCodecs(streamType);

        List<String> tmpCodecList = new ArrayList<>();

        if (receivedList != null) {
            for (String s : receivedList) {
                CodecSettingItem item = getCodecFromList(savedList, s);
                if (item != null && item.isChecked()) {
                    tmpCodecList.add(item.getName().toLowerCase());
                }
            }
        }

        // Any stream type other than 0 or 1 is handled as text.
        switch (streamType) {
            case 1:
                linphoneManager.setAudioCodecs(tmpCodecList);
                break;
            case 0:
                linphoneManager.setVideoCodecs(tmpCodecList);
                break;
            default:
                linphoneManager.setTextCodecs(tmpCodecList);
                break;
        }
    }

	/**
	 * Same selection as applyCodecsForLinphoneManager, but each chosen codec goes through
	 * addCodec.
	 */
	private void applyCodecs(int streamType, List<String> receivedList, List<CodecSettingItem> savedList) {
		// first remove all saved codecs before setting new ones
		this.clearCodecs(streamType);

		if (receivedList != null) {
			for (String s : receivedList) {
				CodecSettingItem item = this.getCodecFromList(savedList, s);
				if (item != null && item.isChecked()) {
					this.addCodec(item.getName(), streamType);
				}
			}
		}
	}

	/**
	 * Name matching is exact and case-sensitive; null when no entry matches.
	 */
	private CodecSettingItem getCodecFromList(List<CodecSettingItem> savedList, String codecName) {
		for (CodecSettingItem item : savedList) {
			if (item.getName().equals(codecName))
				return item;
		}
		
		return null;
	}

	// hide the screen keyboard
	public void hideKeyBoard() {
		// Nothing happens without a current activity; the token of its root view identifies the
		// window whose keyboard is hidden.
		Activity activity = myMMXtcApplication.getInstance().getCurrentActivity();

		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) myMMXtcApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
		}
	}

	private void setActivityOrientation(Activity activity, int orientation) {
		// Requests a change only when the orientation differs from the current request.
		if (activity != null && activity.getRequestedOrientation() != orientation) {
			activity.setRequestedOrientation(orientation);
		}
	}
	
	public void updateMainTabIcons() {
		// Icons are updated only while the service is not bound; each button picks the selected or
		// plain variant, with the notification form when calls were missed or messages are unread.
		if (!isServiceBound()) {
			if (historyTabButton != null) {
				if (historyTabButton.isActive()) {
					historyTabButton.updateIcon(this.haveMissedCalls() ? R.drawable.ico_history_notification_selected : R.drawable.ico_history_selected);
				} else {
					historyTabButton.updateIcon(this.haveMissedCalls() ? R.drawable.ico_history_notification : R.drawable.ico_history);
				}
			} 

			if (messagesTabButton != null) {
				if (messagesTabButton.isActive()){
					messagesTabButton.updateIcon(this.haveUnreadMessages() ? R.drawable.ico_messages_notification_selected : R.drawable.ico_messages_selected);
				} else {
					messagesTabButton.updateIcon(this.haveUnreadMessages() ? R.drawable.ico_messages_notification : R.drawable.ico_messages);
				}
			}
		}
	}
	
	public void enableCanCall() {
		canCall = true;
		// Reapplies media choices from availability and the audio setting, which needs settings
		// from init.
		setUseAudio(isAudioAvailable() && settings.isUseAudio());
		setUseVideo(isVideoAvailable());
		setUseText(isTextAvailable());
	}

	/**
	 * close the connection manager and stop the iterate timer
	 */
	public synchronized void close() {
		// Stops the connection manager and the iterate timer; linphoneManager is left running, and
		// logout stops it.
		if (connectionManager != null) 
			connectionManager.close();

		if (iterateTimer != null) {
			iterateTimer.cancel();
			iterateTimer.purge();
		}
	}

	/**
	 * Start a call.
	 *
	 * @param address
	 *            the user sip address
	 */
	public synchronized boolean call(String address) {
		// Delegates with value 0, which takes the plain call path.
		return this.call(address, 0);
	}

    /**
     * Start a call with optional parameter value
     * @param address
     * @param value passed on to the linphone manager if greater than 0
     * @return
     */
    public synchronized boolean call(String address, int value) {

		// Chat from the previous call is discarded before dialing.
		currentReceivedChat = new StringBuffer();
		currentSentChat = new String();

		// Dialer preferences can switch audio or video off for this call; otherwise availability
		// and, for audio, the audio setting decide.
		boolean useAudio = settings.isDialerUseAudio();
		boolean useVideo = settings.isDialerUseVideo();

		if (!useAudio) {
			setUseAudio(false);
		} else {
			setUseAudio(isAudioAvailable() && settings.isUseAudio());
		}
		if (!useVideo) {
			setUseVideo(false);
		} else {
			setUseVideo(isVideoAvailable());
		}

        setUseText(isTextAvailable());

        // Set a flag to (possible) send location on the call.
		_currentCallIsEmergencyNumber = this.isEmergencyNumber(address);


        // The emergency flag is set before dialing so the answer callbacks can send the location;
        // the extra value is passed only when positive.
        if (linphoneManager != null) {
	        if (value > 0) {
	            linphoneManager.call(address, value);
            } else {
	            linphoneManager.call(address);
            }
        }

		// Calls to the media mail address are not written to the call log.
		if (!isCallToMediaMail(address))
			CallHistory.newCallLog(CallLogItem.DIRECTION_OUTGOING, address, address);
		
		// The result is true on every path, even without a manager.
		return true;
	}

	public synchronized void updateCall() {
		if (linphoneManager != null) {
		}
	}

	public synchronized void muteMic(boolean muted) {
		isMicMuted = muted;

		if (linphoneManager != null)
			linphoneManager.muteMic(muted);

	}

	public synchronized void muteCamera(boolean muted) {
		isCameraMuted = muted;

        if (linphoneManager != null) {
            linphoneManager.muteCamera(muted);
        }
	}

	/**
	 * Terminate call by either peer
	 */
	public synchronized void terminateCall() {
		// Re-enables calling, clears the pending call log and resets the last received text time
		// to 0 before hanging up.
		enableCanCall();
		CallHistory.clearCallLog();
		this.setCallLastReceived4103Text(0);

		if (linphoneManager != null)
			linphoneManager.hangup();

	}

	/**
	 * Answer an incoming call
	 */
	public synchronized void answerCall() {
		// Blocks further calls while answered; agreed media are read after answer so they reflect
		// the accepted call.
		setCanCall(false);

		if (linphoneManager != null) {
			linphoneManager.answer();

			videoAgreed = linphoneManager.callHasVideo();
			audioAgreed = linphoneManager.callHasAudio();
			textAgreed = linphoneManager.callHasText();
		}

		CallHistory.setCallAnswered();
	}

	/**
	 * Decline an incoming call
	 */
	public synchronized void declineCall() {
		// Same cleanup as terminateCall, then declines instead of hanging up.
		enableCanCall();
		CallHistory.clearCallLog();

        if (linphoneManager != null) {
		    linphoneManager.decline();
        }
	}

	/**
	 * Without a manager there is never a call, so this returns true.
	 */
	public synchronized boolean isCallNull() {
        if (linphoneManager != null) {
            return !linphoneManager.isInCall();
        }

        return true;
	}

	public synchronized boolean isTlsEnabled() {
		boolean result = false;

        if (linphoneManager != null) {
        	result = false;
        }
		
		return result;
	}

    public synchronized void setUseStun(boolean value) {
        if (linphoneManager != null) {
            linphoneManager.setUseStun(value);
        }
    }

    public synchronized void setStunServer(String value) {
        if (linphoneManager != null) {
            linphoneManager.setStunServer(value);
        }
    }


	public synchronized void setDeviceRotation(int deviceRotation) {
        if (linphoneManager != null) {
            linphoneManager.setDeviceRotation(deviceRotation);
        }
	}


	/**
	 * Set SIP credentials before logging on
	 *
	 * @param identifier
	 *            the identifier
	 * @param realm
	 *            stored as the default route
	 * @param password
	 *            the password
	 */
	public synchronized void setSipCredentials(String identifier, String realm, String password) {
		// The realm is remembered even when no manager exists.
		this.defaultRoute = realm;
		if (linphoneManager != null) {
            linphoneManager.setSipCredentials(identifier, realm, password);
        }
	}

	/**
	 * Returns 1 when the request was passed to the manager and 0 when there is none.
	 */
	public synchronized int setCameraDevice(int cameraId) {
        if (linphoneManager != null) {
            linphoneManager.setCameraDevice(cameraId);
            return 1;
		}

        return 0;
	}

	/**
	 * Log on the account
	 * @param registerOnServer
	 * 				passed on to the linphone manager
	 */
	public synchronized void sipRegister(int registerOnServer) {
		// Marks a registration in progress before asking the manager to register.
		ongoingSipRegistration = true;

        if (linphoneManager != null) {
            linphoneManager.register(registerOnServer);
        }
	}

	/**
	 * Send text to peer
	 */
	public synchronized void sendText(String text, int textSetting) {

		// The text goes to the manager first, then the local sent chat is updated: a lone
		// backspace removes the last character, anything else is appended. Example: abc plus a
		// backspace becomes ab, while an empty sent chat stays empty.
		if (linphoneManager != null)
			linphoneManager.sendText(text);

		String currentSentChat = getCurrentSentChat();

		if (text.equals("\b")) {
			if (currentSentChat.length() > 0)
				setCurrentSentChat(currentSentChat.substring(0, currentSentChat.length() - 1));
		} else {
			setCurrentSentChat(currentSentChat + text);
		}
	}

	public synchronized void initOutgoingStream() {
        if (linphoneManager != null) {
        }
	}

	public synchronized void startMediaStreams() {
		if (linphoneManager != null) {
		}
	}

	public synchronized void setVideoPreviewWindow(Object w) {
        if (linphoneManager != null) {
            // The argument is cast, so anything other than a SurfaceView throws
            // ClassCastException.
            linphoneManager.setVideoPreviewWindow((SurfaceView) w);
		}
	}

	public synchronized void setVideoWindow(Object w) {
        if (linphoneManager != null) {
            // The argument is cast, so anything other than an AndroidVideoWindowImpl throws
            // ClassCastException.
            linphoneManager.setVideoWindow((AndroidVideoWindowImpl) w);
        }
	}

	/**
	 * @param name
	 *            add codec to list of primary codecs
	 * @param streamType
	 *            0 = video, 1 = audio, 2 = text
	 */
	public synchronized void addCodec(String name, int streamType) {
		// Only the SafeText name, ignoring case, has an effect here, and only while a manager
		// exists.
		if (linphoneManager != null) {
			if (name.equalsIgnoreCase("SafeText")) {
				this.useSafeText = true;
			}
		}
	}

	/**
	 * @param name
	 *            remove codec from list of primary codecs
	 */
	public synchronized void removeCodec(String name) {
		if (linphoneManager != null) {
			if (name.equalsIgnoreCase("SafeText")) {
				this.useSafeText = false;
			}
		}
	}

	/**
	 * @param streamType
	 *            clear list of primary codecs
	 */
	public synchronized void clearCodecs(int streamType) {
		// Resets the SafeText flag whatever the stream type.
		if (linphoneManager != null) {
	    	this.useSafeText = false;
		}
	}

	/**
	 * Marks the connection as logged out and stops the linphone manager.
	 */
	public synchronized void logout() {
		// connectionManager must exist, so logout needs init. Nulling linphoneManager turns every
		// guarded call into a no-op, while methods that use it without a check need a manager
		// again.
		connectionManager.setIsLoggedOut(true);

		if (linphoneManager != null) {

			linphoneManager.stop();
			linphoneManager = null;
		}
	}

	/**
	 * Send dtmf to peer
	 */
	public synchronized void sendDtmf(String symbols) {
        if (linphoneManager != null) {
            // Only the first character is sent; an empty string throws
            // StringIndexOutOfBoundsException.
            linphoneManager.sendDtmf(symbols.charAt(0));
        }
	}

	public void stopKnockKnock() {
		deviceAlerter.stop();
	}

	public void addEventListener(CoreEventListener listener) {
		// Queued under the list's lock and moved into eventListeners by the timer task.
		synchronized (eventListenersToAdd) {
			eventListenersToAdd.add(listener);
		}
	}

	public void removeEventListener(CoreEventListener listener) {
		synchronized (eventListenersToRemove) {
			eventListenersToRemove.add(listener);
		}
	}

	public void onRegistrationSuccess(int registerState) {
		// While the application exits, the callback only lets the exit proceed; listeners are not
		// told and the registration flag stays set.
		if (myMMXtcApplication.isExiting()) {
			myMMXtcApplication.canExit = true;
			return;
		}

		ongoingSipRegistration = false;

		for (CoreEventListener listener : eventListeners) {
			listener.onRegistrationSuccess(registerState);
		}
	}

	public void onRegistrationFailure(int errMessage) {
		if (myMMXtcApplication.isExiting()) {
			myMMXtcApplication.canExit = true;
			return;
		}

		ongoingSipRegistration = false;

		for (CoreEventListener listener : eventListeners) {
			listener.onRegistrationFailure(errMessage);
		}
	}

	public void onOutgoingCallProceeding() {

		for (CoreEventListener listener : eventListeners) {
			listener.onOutgoingCallProceeding();
		}

	}

	public void onOutgoingCallRinging() {

		for (CoreEventListener listener : eventListeners) {
			listener.onOutgoingCallRinging();
		}
	}

	public void onOutgoingCallAnswered(int videoAgreedInt, int audioAgreedInt, int textAgreedInt) {
		// linphoneManager must be non-null here.
		videoAgreed = linphoneManager.callHasVideo();
		audioAgreed = linphoneManager.callHasAudio();
		textAgreed = linphoneManager.callHasText();

		// preCallInitialize reads the agreed media from the manager again and resets per-call
		// state before listeners are told.
		preCallInitialize();

		Log.d("myMMXtc", "onOutgoingCallAnswered, agreed media, video=" + videoAgreed + ", audio=" + audioAgreed + ", text=" + textAgreed);

		for (CoreEventListener listener : eventListeners) {
			listener.onOutgoingCallAnswered();
		}

		CallHistory.setCallAnswered();

		// Send current location if provided SIP address is an emergency number and we're allowed to.
		if(_sendUserLocationOnEmergencyCall && _currentCallIsEmergencyNumber) {
			if(_currentLocation != null) {
				linphoneManager.sendInfoMessage(new PIDFLOContent(_currentLocation).toString());
			}
		}
	}

	/**
	 * Starts the application when we have agreed on SafeText only
	 */
	public void onOutgoingCallAnsweredSafeTextOnly() {
		// Agreed media are preset to text only before preCallInitialize reads them from the
		// manager.
		videoAgreed = false;
		audioAgreed = false;
		textAgreed = true;

		preCallInitialize();

		Log.d("myMMXtc", "onOutgoingCallAnswered, agreed media, video=" + videoAgreed + ", audio=" + audioAgreed + ", text=" + textAgreed);

		for (CoreEventListener listener : eventListeners) {
			listener.onOutgoingCallAnswered();
		}

		CallHistory.setCallAnswered();

		// Send current location if provided SIP address is an emergency number and we're allowed to.
		if(_sendUserLocationOnEmergencyCall && _currentCallIsEmergencyNumber) {
			if(_currentLocation != null) {
				linphoneManager.sendInfoMessage(new PIDFLOContent(_currentLocation).toString());
			}
		}
	}
	
	public void onCallClosed() {
		// Stops alerting, re-enables calling, notifies listeners, clears the pending log and ends
		// emergency location sending.
		stopKnockKnock();
		enableCanCall();

		for (CoreEventListener listener : eventListeners) {
			listener.onCallClosed();
		}

		CallHistory.clearCallLog();

		_currentCallIsEmergencyNumber = false;
	}

	public void onIncomingCall(String callerId, int videoAgreedInt, int audioAgreedInt, int textAgreedInt) {

		// As for a placed call, text from a previous call never carries over.
		currentReceivedChat = new StringBuffer();
		currentSentChat = new String();

		// Only the value 1 counts as agreed.
		videoAgreed = videoAgreedInt == 1 ? true : false;
		audioAgreed = audioAgreedInt == 1 ? true : false;
		textAgreed = textAgreedInt == 1 ? true : false;

		// Set which media to use / use available based on user preference and what's allowed
        if (linphoneManager != null) {
            // Media for answering follow dialer preferences, availability and, for audio, the
            // audio setting.
            setUseAudio(settings.isDialerUseAudio() && isAudioAvailable() && settings.isUseAudio());
            setUseVideo(settings.isDialerUseVideo() && isVideoAvailable());
        }

		Log.d("myMMXtc", "onIncomingCall, agreed media, video=" + videoAgreedInt + ", audio=" + audioAgreedInt + ", text=" + textAgreedInt);
		// When the app is not in the foreground, show a notification instead of notifying the listeners.
		if (this.isInBackground() ) {
			// When the process is not in the foreground, a notification shows the parsed caller
			// name instead of notifying listeners; the call is logged either way.
			String name = parseIncomingAddress(callerId);
			MmxNotificationManager.showNotification(myMMXtcApplication.getContext(), myMMXtcApplication.getContext()
					.getString(R.string.label_incoming_call), name);
		} else {
			for (CoreEventListener listener : eventListeners) {
				listener.onIncomingCall(callerId);
			}
		}

		CallHistory.newCallLog(CallLogItem.DIRECTION_INCOMING, callerId, callerId);

		// The angle-bracket address is extracted first. Example: "Desk" <sip:100@dom> gives
		// sip:100@dom, which isEmergencyNumber then reduces to 100@dom.
		_currentCallIsEmergencyNumber = isEmergencyNumber(extractSIPAddress(callerId));
	}

	/**
	 * Takes the text between the first < and the first >; without both, the identifier is returned
	 * unchanged, null included.
	 */
	private String extractSIPAddress(String identifier) {
		if (identifier != null && !identifier.isEmpty()) {
			int start = identifier.indexOf("<");
			int end = identifier.indexOf(">");
			if (start > -1 && end > -1) {
				identifier = identifier.substring(start + 1, end);
			}
		}

		return identifier;
	}

	/**
	 * Re-enables calling, passes the reason to listeners and drops the pending log entry.
	 */
	public void onOutgoingCallDeclined(int reason) {
		
		enableCanCall();

		for (CoreEventListener listener : eventListeners) {
			listener.onOutgoingCallDeclined(reason);
		}

		CallHistory.clearCallLog();
	}

	private void appendReceivedText(String receivedText) {

		// Each backspace deletes the last received character if there is one; other characters are
		// appended. Example: abc followed by a backspace and X gives abX.
		for (int i = 0; i < receivedText.length(); i++) {
			char charToAppend = receivedText.charAt(i);

			if (charToAppend == '\b') {
				if (this.currentReceivedChat.length() > 0)
					this.currentReceivedChat.deleteCharAt(this.currentReceivedChat.length() - 1);
			} else {
				this.currentReceivedChat.append(receivedText.charAt(i));
			}
		}
	}
	
	public void onReceivedSafeText(String text, int count) {
		Log.d("myMMXtc", "--------- safeText: " + text);
		appendReceivedText(text);
		
		for (CoreEventListener listener : eventListeners) {
			listener.onReceivedSafeText(text, count);
    	}
	}

	public void onReceivedText(int codePoint) {

		// Records when the last character arrived; terminateCall resets it to 0.
		this.setCallLastReceived4103Text(System.currentTimeMillis());
		
		// appendCodePoint turns a code point above the 16-bit range into a surrogate pair, so
		// listeners get a complete character.
		String textToAppend = new StringBuffer().appendCodePoint(codePoint).toString();

		appendReceivedText(textToAppend);

		for (CoreEventListener listener : eventListeners) {
    		listener.onReceivedText(textToAppend);
    	}
	}

	/**
	 * Writes the logcat dump as UTF-8 to the external files directory, named by local timestamp
	 * plus postfix; postfix _crash gives a name ending in _crash.txt. Failures are printed and
	 * ignored.
	 */
	public void dumpLog(String postfix) {
		// first get the logcat
		
		String logCat = getLogCat();
		Context context = myMMXtcApplication.getContext();

		if (logCat != null && context != null) {

			long dumpTime = System.currentTimeMillis();
			// The pattern yyyyMMdd_HHmmss makes file names sort by time.
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss");

			String fileName = f.format(new Date(dumpTime));

			String path = context.getExternalFilesDir(null) + File.separator + fileName + postfix + ".txt";

			try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "utf-8"))) {
				writer.write(logCat);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

	public synchronized void onCrash() {
		Log.d("myMMXtc", "--- onCrash");
		
		// The log is written before the application exits.
		dumpLog("_crash");
		
		myMMXtcApplication.getInstance().exit();
	}

	public String getLogCat() {
		try {
			// -d dumps the current buffer and exits, -v time adds timestamps, and the last
			// argument selects the tag used by this class's Log calls at verbose level.
			String[] command = new String[] { "logcat", "-d", "-v", "time", "myMMXtc:V" };

			Process proc = Runtime.getRuntime().exec(command);
			if (proc == null)
				return null;

			BufferedReader reader = null;

			try {
				String output = System.getProperty("line.separator");
				StringBuilder log = new StringBuilder();
				InputStream in = proc.getInputStream();
				reader = new BufferedReader(new InputStreamReader(in));

				String line;
				int MAX_LINES = 16 * 1024;
				while (((line = reader.readLine()) != null) && (--MAX_LINES >= 0)) {
					log.append(line);
					log.append(output);
				}

				return log.toString();
            } catch (IOException exception) {

			} finally {
				if (reader != null)
					try {
					reader.close();
				} catch (IOException e) {
				}
			}
			// Reached only after a read error; null is also returned when the process cannot
			// start.
			return null;

		} catch (IOException e) {
			return null;
		}
	}

	public void showProgressDialog(String message) {
		// Nothing is shown in the background, and the flags are left as they were.
		if (isBackground) {
			return;
		}
		
		// Flags change at once; the dialog itself is built later on the UI handler, so a dismiss
		// posted afterwards runs after it.
		isDialogDismissed = false;
		currentDialogMessage = message;
		
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Activity activity = myMMXtcApplication.getInstance().getCurrentActivity();
					Display display = ((WindowManager) myMMXtcApplication.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

					// An existing dialog is replaced so only one is shown.
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					progressDialog = new ProgressDialog(activity);

					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.copyFrom(progressDialog.getWindow().getAttributes());

					// Moves the dialog by a quarter of the display height from its default
					// position.
					lp.y = display.getHeight() / 4;
					lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

					progressDialog.getWindow().setAttributes(lp);

					progressDialog.setMessage(message);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setCancelable(false);
					progressDialog.show();
				} catch (Exception ex) {
					// Any failure while building or showing the dialog is logged instead of
					// propagating on the UI thread.
					Log.w("myMMXtc", "Caught exception showing progress dialog: ", ex);
				}
			}
		});

	}

	public void updateProgressDialogMessage(String message) {
		if (isBackground) {
			return;
		}
		
		isDialogDismissed = false;
		currentDialogMessage = message;
		
		// Without a dialog a new one is shown; otherwise only its text changes, on the UI handler.
		if (progressDialog == null) {
			this.showProgressDialog(message);
		} else {
			
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					
					// Rechecked on the UI thread because a dismiss may have run in between.
					if (progressDialog != null) {
						progressDialog.setMessage(message);
					}
				}
			});
		}
	}

	public void dismissProgressDialog() {
		// The flag is set at once; the dialog is dismissed on the UI handler, after any show
		// queued earlier.
		isDialogDismissed = true;

		uiHandler.post(new Runnable() {
			@Override
			public void run() {

				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				} catch (Exception ex) {
					Log.w("myMMXtc", "Caught exception trying to dismiss progress dialog: ", ex);
				}
			}
		});
	}
	
	public void restoreProgressDialog() {
		isDialogDismissed = false;
		
		// Reuses the last message; in the background showProgressDialog returns early but the flag
		// stays false.
		this.showProgressDialog(currentDialogMessage);
	}
	
	/**
	 * Static, so it outlives any Core instance; set by setExited and read by the iterate timer and
	 * init's log.
	 */
	private static boolean exited;

	public static boolean isExited() {
		return exited;
	}

	public static void setExited() {
		Core.exited = true;
	}

	// removes the sip: or sips: prefix from an address
	public static String trimAddressPrefix(String address) {
		String trimmedAddress = null;
		// Example: sip:100@dom splits into an empty part and 100@dom, so 100@dom is returned;
		// sips: is checked separately because it does not contain sip:. address must be non-null.
		if (address.contains("sip:")) {
			trimmedAddress = address.split("sip:")[1];
		} else {
			if (address.contains("sips:")) {
				trimmedAddress = address.split("sips:")[1];
			} else {
				trimmedAddress = address;
			}
		}
		return trimmedAddress;
	}

	public boolean isOngoingSipRegistration() {
		return ongoingSipRegistration;
	}

	public void setCallLastReceived4103Text(long callLastReceived4103Text) {
		this.callLastReceived4103Text = callLastReceived4103Text;
	}

	public int getLimitBandwidthLevel1() {
		return limitBandwidthLevel1;
	}

	public void setLimitBandwidthLevel1(int limitBandwidthLevel1) {
		this.limitBandwidthLevel1 = limitBandwidthLevel1;
	}

	public int getLimitBandwidthLevel2() {
		return limitBandwidthLevel2;
	}

	public void setLimitBandwidthLevel2(int limitBandwidthLevel2) {
		this.limitBandwidthLevel2 = limitBandwidthLevel2;
	}

	public int getLimitBandwidthLevel3() {
		return limitBandwidthLevel3;
	}

	public void setLimitBandwidthLevel3(int limitBandwidthLevel3) {
		this.limitBandwidthLevel3 = limitBandwidthLevel3;
	}

	/**
	 * @param setting Level on the settings page
	 * @return Actual bit limit value
	 */
	public int getBandwidthLimit(int setting) {
        // 0 maps to level 1, 1 to level 2, and every other value, negative included, to level 3.
        switch (setting) {
            case 0 : return this.limitBandwidthLevel1;
            case 1 : return this.limitBandwidthLevel2;
            default : return this.limitBandwidthLevel3;
        }
    }

    private FirebaseJobDispatcher jobDispatcher;
    private Job currentJob = null;

    /**
     * Start the job service.
     */
    public void startJobService() {
		Log.d("myMMXtc", "----- startJobService");

        try {
            // A recurring job runs CoreJobService in a 30 to 90 second window on any network until
            // reboot, replacing a job with the same tag; mustSchedule throws on failure, which is
            // logged.
            currentJob = jobDispatcher.newJobBuilder()
                    .setService(CoreJobService.class)
                    .setTag("mymmxtc-keep-alive")
                    .setRecurring(true)
                    .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                    .setTrigger(Trigger.executionWindow(30, 90))
                    .setReplaceCurrent(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setConstraints(Constraint.ON_ANY_NETWORK)
                    .build();

            jobDispatcher.mustSchedule(currentJob);
        } catch (Exception ex) {
            Log.w("myMMXtc", "Caught exception starting job service:", ex);
        }
    }

    /**
     * Stop/cancel the job service.
     */
    public void stopJobService() {
		Log.d("myMMXtc", "----- stopJobService");

        try {
            // Cancels by the tag used in startJobService, so the two must stay the same.
            jobDispatcher.cancel("mymmxtc-keep-alive");
        } catch (Exception ex) {
            Log.w("myMMXtc", "Caught exception stopping job service:", ex);
        }
    }

    private boolean autoLogin = false;

    public void setAutoLogin(boolean autologin) {
        this.autoLogin = autologin;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public String getExternalIP() {
        return externalIP;
    }

    public void setExternalIP(String ip) {
        this.externalIP = ip;
    }

	public boolean isInBackground() {
		// Fills a RunningAppProcessInfo for this process; any importance other than foreground,
		// visible included, counts as background.
		ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(myProcess);

		return myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	/**
	 * Parse the incoming SIP identifier to present the user with the correct values.
	 * @param callerId Provided SIP identifier.
	 * @return The name or number of the caller
	 */
	public String parseIncomingAddress(String callerId) {

		// Prefers a quoted display name, then the matching contact's name, then the address
		// without its SIP prefix; null when none applies.
		String name = null;
		String address = callerId;
		boolean foundInContacts = false;

		if(callerId.contains("\"")) {
			int startDisplayName = callerId.indexOf('"');
			int endDisplayName = callerId.indexOf('"', startDisplayName + 1);
			// Needs a closing quote with at least one character in between; an empty pair leaves
			// name null.
			if(startDisplayName >= 0 && endDisplayName > 0 && (endDisplayName-startDisplayName) > 1)
				name = callerId.subSequence(startDisplayName+1, endDisplayName).toString();
		}

		if(callerId.contains("<") && callerId.contains(">")) {
			int startAddress = callerId.indexOf('<');
			int endAddress = callerId.indexOf('>');
			// Example: "Desk" <sip:100@dom> yields name Desk and address sip:100@dom.
			address = callerId.substring(startAddress+1, endAddress);
		}

		// A non-negative index means the address belongs to a known contact.
		int contactsIndex = Contacts.containsAddress(address);

		if(contactsIndex >= 0) {
			// Caller ID is in contacts
			foundInContacts = true;
		}

		if(foundInContacts) {

			ContactItem contact = Contacts.getContact(contactsIndex);

			if(name == null) {
				name = contact.getDisplayName();
			}
		}

		// Trim sip: prefix from the address before showing it to the user.
		String sipPrefix = Core.getInstance().getSipPrefix();
		// Example: sip:100@dom split on sip: gives 100@dom. The prefix comes from getSipPrefix, so
		// an address is trimmed only when it contains that prefix.
		if(name == null && address.contains(sipPrefix)) {
			name = address.split(sipPrefix)[1];
		}

		return name;
	}
}
