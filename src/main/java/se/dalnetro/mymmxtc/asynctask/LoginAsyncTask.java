/*
 * Logs in to the user XML-RPC interface and applies the returned credentials and configuration to
 * the shared Core and Settings objects. The background step first probes the server to detect a
 * legacy server. It then requests getLoginCredentials with the current SIP address and the media
 * proxy preference. Any exception is kept in the exception and cause fields instead of being
 * thrown. onPostExecute uses those fields to choose between connectionFailed and loginFailure when
 * no result arrived; otherwise it copies SIP, contact, codec, media, location and bandwidth values
 * into Core and Settings, saves the settings and calls loginSuccess.
 */
package se.dalnetro.mymmxtc.asynctask;

import android.util.Log;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;
import de.timroes.axmlrpc.XMLRPCTimeoutException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public abstract class LoginAsyncTask extends BaseAsyncTask{ 
	
	/**
	 * Set by doInBackground when the login call throws and read by onPostExecute to classify the
	 * failure; both stay null after a successful call.
	 */
	private Throwable cause = null;
	private Throwable exception = null;
	
	@Override
	protected HashMap<?,?> doInBackground(Void... voids) {
		
		// here we check whether the server is a legacy server
		checkForLegacyServer();
		
		// The legacy probe runs before this call and handles its own errors, so a failing probe
		// never stops the login; at most it sets the application-wide legacy flag.
		try { 
			return callXmlRpc();
		}
		catch (XMLRPCException x) {
			// Both catch branches record the exception and its cause, and the null return is the
			// only failure signal onPostExecute receives.
			exception = x; 
			cause = x.getCause();
			Log.w("myMMXtc","Caught XMLRPCException when calling login: " + x);
		}
		catch (Exception x) {
			Log.w("myMMXtc","Caught Exception when calling login: " + x);
			exception = x;
			cause = x.getCause();
		}
		return null;
	}
	
	/**
	 * if we call the method userInterface.setNotificationToken and receive an error that the method doesn't exist
	 * we will set the application to use legacy server calls
	 */
	private void checkForLegacyServer(){
		
        // Calls setNotificationToken with a dummy parameter on the fixed userInterface path of the
        // HTTPS domain; the result is discarded because only a failure matters here.
        try {
        	HashMap<String, String> parameters = new HashMap<String, String>();
        	parameters.put("dummyParam", "DummyData");
            
            XMLRPCClient new_client = new XMLRPCClient(new URL("https://" + Core.getInstance().getHttpDomain() + "/user-xmlrpc-interface/userInterface"), XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
            // Bounds how long the probe can delay the real login call.
            new_client.setTimeout(20);
            
            @SuppressWarnings("unused")
			HashMap<?, ?> result = (HashMap<?, ?>) new_client.call("userInterface.setNotificationToken", parameters);
			
        } catch (Exception e) {
            // Only an error message containing "No such handler" marks the server as legacy; a
            // null message or any other failure, such as a network error, leaves the flag
            // unchanged.
            String errorMessage = e.getMessage();
            if (errorMessage != null && errorMessage.contains("No such handler")) {
            	Log.d("myMMXtc", "--- Legacy server");
            	myMMXtcApplication.setLegacyServer();
            }
        }
	}
	
	/**
	 * Exceptions propagate to doInBackground, which records them for onPostExecute.
	 */
	private HashMap<?, ?> callXmlRpc() throws Exception {
		XMLRPCClient client = createClient();
		
		HashMap<String, String> parameters = getDefaultParameters();
		
		parameters.put("currentSipAddress", Core.getInstance().getCurrentSipAddress());
		
		// The preference is stored as text, and a missing value defaults to "false"; only "true"
		// in any case sends useMediaProxy "1", so "TRUE" gives "1" and "yes" gives "0".
		String mediaProxySetting = Preferences.get("mediaproxy", "false");

		if("true".equalsIgnoreCase(mediaProxySetting)){
			parameters.put("useMediaProxy", "1");
		}else{
			parameters.put("useMediaProxy", "0");
		}
		
		return (HashMap<?, ?>)client.call("userInterface.getLoginCredentials", parameters);
	}
	
	@Override
	protected void onPostExecute(HashMap<?, ?> credentials) {
		
		// A null result means the login call failed, so the stored exception and cause decide
		// which callback runs.
		if (credentials == null) { 
			Log.w("myMMXtc","onPostExecute cause: " + cause);
			
			int errno = -1;
			
			// Network failures are an IOException or timeout thrown directly, or a
			// ConnectException found as the cause; these go to connectionFailed, and every other
			// failure, including one whose cause mentions "expired", ends in loginFailure.
			if (exception instanceof IOException || exception instanceof XMLRPCTimeoutException){
				connectionFailed();
			} else if (cause != null && cause instanceof ConnectException){
				connectionFailed();
			} else {
				if (cause != null && cause.getMessage() != null && cause.getMessage().contains("expired"))
					errno = -7;
				
				if(errno == -7){
					loginFailure();
				}else{
					loginFailure();
				}
			}
		} else { 
			// Logs every returned key and value; values are joined with "" so a null value prints
			// as "null".
			for (Iterator<?> it = credentials.keySet().iterator() ; it.hasNext() ; ) {
				String k = (String)it.next();
				String v = "" + credentials.get(k);
				Log.d("myMMXtc","getCredentialsResult=" + k + " = " + v);
			}
			
			Core core = Core.getInstance();
			
			String sipPrefix = core.getSipPrefix();
			// These values are cast to String, and the contact lists to Object[]; a value of
			// another type makes the cast throw here.
			String sipAddress = (String)credentials.get("sipAddress");
			String serverAddress = (String)credentials.get("serverAddress");
			String stunAddress = (String)credentials.get("stunServerAddress");
			String primaryDisplaySipAddress = (String)credentials.get("displaySipAddress");
			String displayAddress = (String)credentials.get("displayAddress");
			String gcmAuthorizedEntity = (String)credentials.get("notificationKey");
			Object[] serviceContacts = (Object[])credentials.get("serviceContacts");
			Object[] userContacts = (Object[])credentials.get("userContacts");
			
			if(credentials.get("sipDomain") != null){
            	core.setSipDomain((String)credentials.get("sipDomain"));
            }

			// The SIP server address defaults to the prefix plus serverAddress; a non-empty
			// sipRoute replaces it, and the prefix is added when the route lacks it. For example,
			// with prefix "sip:" and route "proxy:5060" the result is "sip:proxy:5060", while an
			// empty route keeps "sip:" + serverAddress.
			String sipServerAddress = sipPrefix + serverAddress;
			if(credentials.get("sipRoute") != null){
				String route = (String)credentials.get("sipRoute");
				if(route.length() > 0){
					sipServerAddress = route;
				}
            }
			if (!sipServerAddress.startsWith(sipPrefix))
				sipServerAddress = sipPrefix + sipServerAddress;

			core.setStunServer(stunAddress);
			core.setCurrentSipAddress(sipAddress);
			// The third argument is the prefixed identity sipAddress@serverAddress, for example
			// "sip:1001@host" for sipAddress "1001" and serverAddress "host".
			core.setSipCredentials(sipPrefix + serverAddress, sipServerAddress, sipPrefix + sipAddress + "@" + serverAddress);
			// Missing display values are stored as "", while the STUN address, SIP address and
			// notification key are passed on as returned, possibly null.
			core.setDisplayAddress(displayAddress == null ? "" : displayAddress);
			core.setDisplaySipAddress(primaryDisplaySipAddress == null ? "" : primaryDisplaySipAddress);
			core.setGcmAuthorizedEntity(gcmAuthorizedEntity);
            
            if(credentials.get("ringingTimeout") != null){
            	// ringingTimeout arrives as a numeric string; text that is not a number makes
            	// parseInt throw.
            	core.setRingingTimeout(Integer.parseInt((String)credentials.get("ringingTimeout")));
            }
            
            if(credentials.containsKey("serviceBound")){
            	// Only the string "1" sets the flag to true; any other string sets it to false.
            	core.setIsServiceBound((((String)credentials.get("serviceBound")).equals("1")));
            }
            
            List<Map<String, String>> list;
            Map<String, String> map; 

            // Core's contacts list is emptied in place before the new lists are built.
            if (core.getContactsList() != null)
            	core.getContactsList().clear();
            
            // Keyed by URL, so an image shared by several user or service contacts is queued for
            // download only once.
            HashMap<String,String> imageUrlSet = new HashMap<String,String>();
            
            // User contacts are replaced only when the server sends the array; a missing array
            // leaves Core's previous user contact list as it was.
            if (userContacts != null) {
            	list = new ArrayList<Map<String, String>>();
	            
		    	for (Object userContact : userContacts) {
		    		HashMap<?,?> contact = (HashMap<?,?>)userContact;
		    		String imageUrl = (String)contact.get("imageUrl");
		    		
		    		Map<String, String> contactMap = new HashMap<String, String>();
		    		// The id is expected as an Integer and stored as its decimal string; a missing
		    		// id becomes the text "null".
		    		contactMap.put("id", "" + (Integer)contact.get("id"));
		    		contactMap.put("text", (String)contact.get("name"));
		    		contactMap.put("address", (String)contact.get("address"));
		    		contactMap.put("quickDial", (String)contact.get("quickDial")); 
		    		contactMap.put("icon", imageUrl);
		    		// info defaults to "" only when the key is absent.
		    		contactMap.put("info", (contact.containsKey("info") ? (String)contact.get("info") : ""));
		    		list.add(contactMap);
		    		
		    		if ((imageUrl != null) && !imageUrl.isEmpty()) {
		    			imageUrlSet.put(imageUrl,imageUrl);
		    		}
			    }
		    	
		    	core.setUserContacts(list);			    	
            }
	    	
            list = new ArrayList<Map<String, String>>();
	    	// The service contact list is always replaced, even when the new list is empty or missing.
	    	for(Object serviceContact: serviceContacts != null ? serviceContacts : new Object[0]){
	    		// Service contacts are built like user contacts but carry no id entry.
	    		HashMap<?,?> contact = (HashMap<?,?>)serviceContact;
	    		
	    		String imageUrl = (String)contact.get("imageUrl");
	    		
	    		map = new HashMap<String,String>();
	    		map.put("text", (String)contact.get("name"));
	    		map.put("address", (String)contact.get("address"));
	    		map.put("quickDial", (String)contact.get("quickDial"));
	    		map.put("icon", imageUrl); 
	    		map.put("info", (contact.containsKey("info") ? (String)contact.get("info") : ""));
	    		list.add(map);
	    		
	    		if ((imageUrl != null) && !imageUrl.isEmpty()) {
	    			imageUrlSet.put(imageUrl,imageUrl);
	    		}
		    }
	    	
	    	core.setServiceContacts(list);
	    	
	    	// The distinct URLs from both lists are handed over for download after both lists are
	    	// stored.
	    	List<String> imageUrlList = new ArrayList<String>(imageUrlSet.values());
	    	ImageList.preDownloadImages(imageUrlList);

	    	// availableMedia is a numeric string; when it is missing or empty, Core keeps its
	    	// previous value.
	    	String availableMedia = (String)credentials.get("availableMedia");
	    	if((availableMedia != null) && !availableMedia.isEmpty())
	    		core.setAvailableMedia(Integer.parseInt(availableMedia));
	    	
	    	String videoCodecs = (String)credentials.get("videoCodecs");
	    	String audioCodecs = (String)credentials.get("audioCodecs");
	    	String textCodecs = (String)credentials.get("textCodecs");
	    	
	    	core.setAvilableCodecs(videoCodecs, audioCodecs, textCodecs);
	    	
	    	Log.d("myMMXtc", "VideoCodecs=" + videoCodecs + "");
	    	Log.d("myMMXtc", "AudioCodecs=" + audioCodecs + "");
	    	Log.d("myMMXtc", "TextCodecs=" + textCodecs + "");

	    	String mediaMailAdminAddress = (String)credentials.get("mediaMailAdminAddress");
	    	core.setMediaMailAdminAddress(mediaMailAdminAddress);
	    	
	    	// saveCallEnabled is read as an Integer, unlike the string flags read by getBoolean;
	    	// only 1 allows saving text, and a missing value counts as 0.
	    	int saveTextEnabled = (credentials.get("saveCallEnabled") != null) ? (Integer)credentials.get("saveCallEnabled") : 0;
	    	core.setIsAllowedToSaveText(saveTextEnabled == 1);
	    	
	    	String firewallSettingsTestAddress = "";
	    	core.setFirewallSettingsTestAddress(firewallSettingsTestAddress);

	    	// enableSrtp is read as an Integer; only 1 enables SRTP, and a missing value disables
	    	// it.
	    	Integer enableSrtpPreference = (credentials.get("enableSrtp") != null) ? (Integer)credentials.get("enableSrtp") : 0;
	    	if(enableSrtpPreference != null)
	    		core.setIsSrtpEnabled((enableSrtpPreference == 1));
	    	
	    	String settingGroupsString = (String)credentials.get("settingGroups");
	    	String visibleTabsString = (String)credentials.get("visibleTabs");
	    	
	    	Settings settings = core.getSettings();
	    	settings.setupCategories(settingGroupsString);
	    	core.setVisibleTabs(visibleTabsString);
	    	
	    	String defaultStartTab = (String)credentials.get("defaultTab");
	    	
	    	// If setStartTab reports failure for the server's defaultTab, the start tab falls back
	    	// to "contacts".
	    	if(!core.setStartTab(defaultStartTab))
	    		core.setStartTab("contacts");
	    	
	    	// The use flag only counts when the proxy is also enabled: mediaProxyEnabled "0" with
	    	// useMediaProxy "1" stores false.
	    	boolean newIsMediaProxyEnabled = getBoolean(credentials,"mediaProxyEnabled");
	    	boolean newUseMediaProxyValue = getBoolean(credentials,"useMediaProxy");
	    	settings.setIsMediaProxyEnabled(newIsMediaProxyEnabled); 
	    	settings.setUseMediaProxyValue(newIsMediaProxyEnabled && newUseMediaProxyValue);

	    	// getInteger returns -1 for a missing key. Missing levels 1 and 2 become 512 and 1024,
	    	// and a missing level 3 becomes 0. Only positive values reach Core, so a missing level
	    	// 3 or any level sent as 0 leaves Core's current limit untouched.
	    	int _800bandwidth = getInteger(credentials,"limitBandwidthLevel1");
	    	int _1500bandwidth = getInteger(credentials,"limitBandwidthLevel2");
	    	int _advancedbandwidth = getInteger(credentials,"limitBandwidthLevel3");
	    	
	    	if(_800bandwidth == -1)
	    		_800bandwidth = 512;
	    	
	    	if(_1500bandwidth == -1)
	    		_1500bandwidth = 1024;
	    	
	    	if(_advancedbandwidth == -1)
	    		_advancedbandwidth = 0;
	    	
	    	if(_800bandwidth > 0)
	    		Core.getInstance().setLimitBandwidthLevel1(_800bandwidth);
	    	
	    	if(_1500bandwidth > 0)
	    		Core.getInstance().setLimitBandwidthLevel2(_1500bandwidth);
	    	
	    	if(_advancedbandwidth > 0)
	    		Core.getInstance().setLimitBandwidthLevel3(_advancedbandwidth);
	    	
	    	
	    	if(credentials.get("emergencyNumbers") != null){
	    		core.setEmergencyNumbers((String)credentials.get("emergencyNumbers"));
	    	}
	    	
	    	// When a location flag is absent, it is true exactly when Core holds a non-empty
	    	// emergency numbers string at this point.
	    	if(credentials.get("trackUserLocation") != null){
	    		core.setTrackUserLocation(getBoolean(credentials, "trackUserLocation"));
	    	} else {
	    		core.setTrackUserLocation(
	    				core.getEmergencyNumbers() != null && !core.getEmergencyNumbers().isEmpty());
	    	}

	    	if(credentials.get("sendUserLocationOnEmergencyCall") != null){
	    		core.setSendUserLocationOnEmergencyCall(getBoolean(credentials, "sendUserLocationOnEmergencyCall"));
	    	} else {
	    		core.setSendUserLocationOnEmergencyCall(
	    				core.getEmergencyNumbers() != null && !core.getEmergencyNumbers().isEmpty());
	    	}

	    	if(credentials.get("locationChangedUpdateLimit") != null){
	    		core.setUserLocationUpdateChangedLimit(getInteger(credentials, "locationChangedUpdateLimit"));
	    	}

	    	/**
	    	 * Check config resources for some settings
	    	 */
	    	String stunSetting = myMMXtcApplication.getContext().getString(R.string.config_setting_check_stun);
	    	String mediaproxySetting = myMMXtcApplication.getContext().getString(R.string.config_setting_check_mediaproxy);
	    	
	    	// Both flags come from config string resources; only "true" in any case enables them,
	    	// and an empty string disables them.
	    	settings.setUseStun((stunSetting.length() > 0 && stunSetting.equalsIgnoreCase("true")));
	    	settings.setUseMediaProxyValue((mediaproxySetting.length() > 0 && mediaproxySetting.equalsIgnoreCase("true")));
	    	settings.checkTextColorRange();	    	
	    	settings.loadNetworkConfiguration();	    		    	
	    	// Settings are saved before loginSuccess, so the callback already sees the stored
	    	// configuration.
	    	settings.save(); 	    	
	    	
			loginSuccess();
		}
		
		// Runs after the callback on both the success path and the failure path.
		super.onPostExecute(credentials);
	}

	/**
	 * Values are expected as numeric strings; only one that parses to 1 gives true, so "01" is
	 * true, a missing key is false, and text such as "true" makes parseInt throw.
	 */
	private boolean getBoolean(HashMap<?,?> credentials, String key){
		String returnValue = null;
		if((credentials.get(key)) != null){
			returnValue = (String)credentials.get(key);
		}
		
		if(returnValue != null && Integer.parseInt(returnValue) == 1)
			return true;
		else
			return false;
	}
	
	/**
	 * Values are expected as Integer; a missing key returns -1, so a server value of -1 cannot be
	 * told apart from a missing one.
	 */
	private int getInteger(HashMap<?,?> credentials, String key){
		Integer returnValue = null;
		if((credentials.get(key)) != null){
			returnValue = (Integer)credentials.get(key);
		}
		
		if(returnValue != null)
			return returnValue;
		else
			return -1;		
	}
	
	/**
	 * onPostExecute calls exactly one of these three callbacks for each run that reaches its end.
	 */
	public abstract void loginFailure();
	
	public abstract void loginSuccess();
	
	public abstract void connectionFailed();
	
	/**
	 * Keeps the text before the first "/" of each comma-separated entry, trimmed; "PCMU/8000,
	 * opus/48000" adds "PCMU" and "opus" with the given codec type.
	 */
	public void addCodecs(String codecs, int codecType){
		String[] splittedCodecs = codecs.split(",");
		for(String codec : splittedCodecs){
			String[] tempCodec = codec.split("/");
			Core.getInstance().addCodec(tempCodec[0].trim(), codecType);
		}
	}
}
