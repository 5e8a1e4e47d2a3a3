/*
 * Builds the network settings tab by wrapping values from the shared Settings object in setting
 * objects that are registered with addSettingsValue and bound to choice buttons, edit fields and
 * checkboxes; each onSave callback writes its value back to Settings and sometimes to Preferences.
 * The protocol, STUN and media proxy settings are built in createAutomaticConfigurableSettings,
 * which runs once during onCreate and again after a successful network test on tablets. The
 * network test listener is registered in onCreate and onResume and cleared in onPause. After the
 * base save, save() reads the media port range back from Settings, brings it into range and passes
 * it to Core.
 */
package se.dalnetro.mymmxtc.tabview;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.ConnectionManager;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.NetworkTestListener;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.base.Settings;

public class SettingsNetworkTabView extends BaseSettingsTabView
{
	/**
	 * Along with mediaProxySetting and protocol, replaced by new objects each time
	 * createAutomaticConfigurableSettings runs.
	 */
	SettingsCheckBoxValue stunSetting;
	SettingsCheckBoxValue mediaProxySetting;
	SettingsCheckBoxValue automaticSettings;
	SettingsUnkownValue<Integer> protocol;
	SettingsUnkownValue<Integer> encryption;
	SettingsUnkownValue<Integer> download;
	SettingsUnkownValue<Integer> upload;
	SettingsUnkownValue<Integer> wifiBandwidth;
	SettingsUnkownValue<Integer> mobileDataBandwidth;

	/**
	 * Kept in a field so that onResume can register the same listener again after onPause has
	 * cleared it.
	 */
	NetworkTestListener networkTestListener;

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d("myMMXtc", "SettingsNetworkTabView onCreate() protocol=" + Core.getInstance().getSettings().getProtocol());
		// With ADJUST_PAN the window pans to keep the focused edit field visible instead of
		// resizing when the soft keyboard opens.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		Core core = Core.getInstance();
		final Settings settings = core.getSettings();
		final boolean useAutomaticNetworkSettings = settings.getUseAutomaticNetworkSettings();

		encryption = new SettingsUnkownValue<Integer>(settings.getEncryption())
		{
			@Override
			public void onSave(Integer value)
			{
				// A null selection is written to Settings as 0, the first entry of the encryption
				// list.
				int selectedEncryption = (value == null ? 0 : value);
				settings.setEncryption(selectedEncryption);
				Preferences.put("encryption", value);
				Preferences.save();
			}
		};

		download = new SettingsUnkownValue<Integer>(settings.getDownload())
		{
			@Override
			public void onSave(Integer value)
			{
				int selectedDownload = (value == null ? 0 : value);
				settings.setDownload(selectedDownload);
			}
		};

		upload = new SettingsUnkownValue<Integer>(settings.getUpload())
		{
			@Override
			public void onSave(Integer value)
			{
				int selectedUpload = (value == null ? 0 : value);
				settings.setUpload(selectedUpload);
			}
		};


		addSettingsValue(encryption);
		addSettingsValue(download);
		addSettingsValue(upload);
		addSettingsValue(new SettingsEditFieldValue(R.id.edit_settings_network_media_port_interval_min, ""+settings.getMediaPortIntervalMin()) {
			@Override
			public void onSave(String value) {
				// Empty or null text is stored as port 0, which save() later raises to the lowest
				// allowed port; text that is not a number makes Integer.parseInt throw
				// NumberFormatException.
				if(value == null || value.equals(""))
					value = "0";
				settings.setMediaPortIntervalMin(Integer.parseInt(value));
			}
		});
		TextView Port_Interval_min = (TextView) activity.findViewById(R.id.label_settings_network_media_port_interval_min);
		// Links the label to the edit field so accessibility services read the label for that
		// field.
		Port_Interval_min.setLabelFor(R.id.edit_settings_network_media_port_interval_min);
		addSettingsValue(new SettingsEditFieldValue(R.id.edit_settings_network_media_port_interval_max, ""+settings.getMediaPortIntervalMax()) {
			@Override
			public void onSave(String value) {
				if(value == null || value.equals(""))
					value = "0";
				settings.setMediaPortIntervalMax(Integer.parseInt(value));
			}
		});
		TextView Port_Interval_max = (TextView) activity.findViewById(R.id.label_settings_network_media_port_interval_max);
		Port_Interval_max.setLabelFor(R.id.edit_settings_network_media_port_interval_max);
		addSettingsValue(new SettingsEditFieldValue(R.id.edit_settings_network_sip_route, settings.getSipRoute()) {
			@Override
			public void onSave(String value) {
				settings.setSipRoute(value);
				// Each save of the SIP route starts a new registration attempt.
				Core.getInstance().getConnectionManager().tryToRegister();
			}
		});
		TextView sip_route_field = (TextView) activity.findViewById(R.id.TextViewSipRoute);
		sip_route_field.setLabelFor(R.id.edit_settings_network_sip_route);
		
		automaticSettings = new SettingsCheckBoxValue(R.id.check_settings_network_use_automatic_settings, useAutomaticNetworkSettings)
		{
			@Override
			public void onCheckChanged(boolean checked)
			{
				// While automatic settings are checked, the STUN checkbox and protocol choice are
				// disabled, and their onSave is skipped through isEnabled().
				setControlsEnabled(!checked);
			}
			
			@Override
			public void onSave(boolean value)
			{
				settings.setUseAutomaticNetworkSettings(value);

				if (value)
				{
					ConnectionManager conMan = Core.getInstance().getConnectionManager();
					// The network test is only started when the connection is up.
					if (!conMan.isConnectionDown())
						conMan.runNetworkTest();
				}
			}
		};
		addSettingsValue(automaticSettings);
		// hide automatic selection
		activity.findViewById(R.id.check_settings_network_use_automatic_settings).setVisibility(View.GONE);
		setControlsEnabled(true);
		// Must run after automaticSettings exists, because it reads automaticSettings.isChanged().
		createAutomaticConfigurableSettings();

		{
			List<String> encryptionTypes = new ArrayList<String>();
			encryptionTypes.add(activity.getString(R.string.radio_button_settings_network_encryption_unencrypted));
			encryptionTypes.add(activity.getString(R.string.radio_button_settings_network_encryption_encrypted));
			encryptionTypes.add(activity.getString(R.string.radio_button_settings_network_encryption_prefer_encrypted));

			List<String> bandwidthTypes = new ArrayList<String>();
			bandwidthTypes.add("1 kb");
			bandwidthTypes.add("1 mb");
			bandwidthTypes.add("1 gb");
			bandwidthTypes.add("1 tb");

			List<String> protocols = new ArrayList<String>();
			protocols.add("UDP");
			protocols.add("TCP");

			// The protocol index matches the list order: 0 is UDP and 1 is TCP, the same mapping
			// used in protocol's onSave.
			addChoiceButton(R.id.btn_settings_protocol, activity.getString(R.string.button_settings_network_protocol), activity.getString(R.string.label_settings_network_protocol_dialog_title), protocols, protocol);
			addChoiceButton(R.id.btn_settings_encryption, activity.getString(R.string.button_settings_network_encryption), activity.getString(R.string.label_settings_network_encryption_dialog_title), encryptionTypes, encryption);
			addChoiceButton(R.id.btn_settings_download, "Download", "Choose download", bandwidthTypes, download);
			addChoiceButton(R.id.btn_settings_upload, "Upload", "Choose upload", bandwidthTypes, upload);
			// The encryption choice is only shown when SRTP is enabled; download and upload are
			// always hidden.
			setViewVisibility(R.id.btn_settings_encryption, (core.isSrtpEnabled() ? View.VISIBLE: View.GONE));
			setViewVisibility(R.id.btn_settings_download, View.GONE);
			setViewVisibility(R.id.btn_settings_upload, View.GONE);
			// Bandwidth choices are shown when any limit level is positive; otherwise
			// wifiBandwidth and mobileDataBandwidth stay null and are never registered.
			if (Core.getInstance().getLimitBandwidthLevel1() > 0 ||
					Core.getInstance().getLimitBandwidthLevel2() > 0 || 
					Core.getInstance().getLimitBandwidthLevel3() > 0)
			{
				setViewVisibility(R.id.btn_settings_wifi_bandwidth, View.VISIBLE);
				setViewVisibility(R.id.btn_settings_mobile_data_bandwidth, View.VISIBLE);

				List<String> bandwidthLevels = new ArrayList<String>();
				// The saved value is the list index. For example, levels 128, 512 and 0 give index
				// 0 for low with 128, index 1 for middle with 512, and index 2 for unlimited,
				// because level 3 is not positive.
				bandwidthLevels.add(activity.getString(R.string.radio_button_settings_bandwidth_choice_low).replace("%d", "" + Core.getInstance().getLimitBandwidthLevel1()));
				bandwidthLevels.add(activity.getString(R.string.radio_button_settings_bandwidth_choice_middle).replace("%d", "" + Core.getInstance().getLimitBandwidthLevel2()));
				if (Core.getInstance().getLimitBandwidthLevel3() > 0)
				{
					bandwidthLevels.add(activity.getString(R.string.radio_button_settings_bandwidth_choice_high).replace("%d", "" + Core.getInstance().getLimitBandwidthLevel3()));
				}
				else
				{
					bandwidthLevels.add(activity.getString(R.string.radio_button_settings_bandwidth_choice_unlimited));
				}

				wifiBandwidth = new SettingsUnkownValue<Integer>(settings.getWifiBandwidth())
				{
					@Override
					public void onSave(Integer value)
					{
						int selectedBandwidthLevel = (value == null ? 0 : value);
						settings.setWifiBandwidth(selectedBandwidthLevel);
					}
				};

				mobileDataBandwidth = new SettingsUnkownValue<Integer>(settings.getMobileDataBandwidth())
				{
					@Override
					public void onSave(Integer value)
					{
						int selectedBandwidthLevel = (value == null ? 0 : value);
						settings.setMobileDataBandwidth(selectedBandwidthLevel);
					}
				};

				addSettingsValue(wifiBandwidth);
				addSettingsValue(mobileDataBandwidth);
				addChoiceButton(R.id.btn_settings_wifi_bandwidth, activity.getString(R.string.button_settings_wifi_bandwidth), activity.getString(R.string.button_settings_wifi_bandwidth), bandwidthLevels, wifiBandwidth);
				addChoiceButton(R.id.btn_settings_mobile_data_bandwidth, activity.getString(R.string.button_settings_cellular_bandwidth), activity.getString(R.string.button_settings_cellular_bandwidth), bandwidthLevels, mobileDataBandwidth);
			}
			else
			{
				setViewVisibility(R.id.btn_settings_wifi_bandwidth, View.GONE);
				setViewVisibility(R.id.btn_settings_mobile_data_bandwidth, View.GONE);
			}
		}

		networkTestListener = new NetworkTestListener()
		{
			@Override
			public void onSuccess()
			{
				// On tablets, rebuild the network dependent settings on the UI thread
				if(Core.getInstance().isTablet()){
					// The rebuild replaces the protocol, STUN and media proxy settings with values
					// for the network that was just tested.
					Core.getInstance().getUiHandler().post(new Runnable() {
						
						@Override
						public void run() {
							createAutomaticConfigurableSettings();
							
						}
					});
				}
			}

			@Override
			public void onFailure()
			{
			}
		};
		// The connection manager holds a single listener, so this replaces any listener that was
		// set before.
		core.getConnectionManager().setNetworkTestListener(networkTestListener);

		final TextView headline = (TextView)activity.findViewById(R.id.label_setting_category_text);
		headline.setAccessibilityDelegate(new View.AccessibilityDelegate()
		{
			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				// A CollectionItemInfo with the heading flag set to true marks the headline as a
				// heading for accessibility services; the -1 values leave the row and column
				// indices and spans unset.
				AccessibilityNodeInfo.CollectionItemInfo itemInfo = AccessibilityNodeInfo.CollectionItemInfo.obtain(-1, -1, -1, -1, true);
				info.setCollectionItemInfo(itemInfo);
				info.setContentDescription(headline.getText() + ". " + activity.getString(R.string.heading_accessibility_text));
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();		
		Core.getInstance().getConnectionManager().setNetworkTestListener(networkTestListener);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Clearing the listener keeps a network test that finishes while the tab is paused from
		// rebuilding its settings.
		Core.getInstance().getConnectionManager().setNetworkTestListener(null);
	}

	@Override
	public void save() {
		// super.save() runs first; the port values are then read back from Settings and corrected.
		super.save();		
		Settings settings = Core.getInstance().getSettings();
		int min = settings.getMediaPortIntervalMin();
		int max = settings.getMediaPortIntervalMax();
		
		//Set a max limit on the media port. Values above the highest value are wrapped down into the allowed range.
		//MAX_OPEN_PORTS is the minimum size of the port range.
		final int HIGHEST_VALUE = 65000;
		final int LOWEST_VALUE = 1024;
		final int MAX_OPEN_PORTS = 10;
		// Values above 65000 are reduced in steps of 63976. For example, min = max = 70000 become
		// 6024 each; since they are equal, they are reset to 1024 and 1034.
		while( min > HIGHEST_VALUE) {
			min -= HIGHEST_VALUE-LOWEST_VALUE;
		}
		while ( max > HIGHEST_VALUE) {
			max -= HIGHEST_VALUE-LOWEST_VALUE;
		}
		 //Prevent an error by forcing different values on min and max if they have ended being the same.
		if ( min == max){
			min = LOWEST_VALUE;
			max = LOWEST_VALUE+MAX_OPEN_PORTS;
		}
		
		//Prevent the user from setting a too low port range
		if ( min < LOWEST_VALUE){
			min = LOWEST_VALUE;
		}
		if ( max < LOWEST_VALUE+MAX_OPEN_PORTS){
			max = LOWEST_VALUE+MAX_OPEN_PORTS;
		}
		
		 //Flip min and max if in wrong order.
		if ( max < min)
		{
			int temp = max;
			max = min;
			min = temp;
		}
		 //Force the minimum number of open ports to have space for. 
		if ( max - min < MAX_OPEN_PORTS)
		{
			min = max - MAX_OPEN_PORTS;
		}
		
		
		//Ok now use the new values to write them out to memory and user interface
		settings.setMediaPortIntervalMin(min);									//Store in memory
		settings.setMediaPortIntervalMax(max);									//Update memory with corrected values
		Core.getInstance().setMediaPortRange(min, max);							//Tell core to use the corrected values
		((EditText)activity.findViewById(R.id.edit_settings_network_media_port_interval_min)).setText("" + min);	//Set text in user interface to the new values.
		((EditText)activity.findViewById(R.id.edit_settings_network_media_port_interval_max)).setText("" + max);
		
		// Only in manual mode are the STUN and media proxy checkbox states written to Preferences
		// here, whether or not the checkboxes are enabled.
		if(automaticSettings.isChecked() == false)
		{
			Preferences.put("stun", stunSetting.isChecked());
			Preferences.put("mediaproxy", mediaProxySetting.isChecked());
			Preferences.save();
		}
		// Bitrates are applied after all values, including the bandwidth levels, have been saved.
		Core.getInstance().setBitrates();
	}
	
	private void createAutomaticConfigurableSettings()
	{
		// protocol is null only on the first call; later calls remove the three previous objects
		// before adding replacements, so no duplicates stay registered.
		if (protocol != null)
		{
			removeSetting(protocol);
			removeSetting(stunSetting);
			removeSetting(mediaProxySetting);
		}
		
		Core core = Core.getInstance();
		final Settings settings = core.getSettings();
		String networkName = core.getConnectionManager().getCurrentNetworkName();
		// Use the network specific key unless the custom settings are in use
		String tcpPrefKey = (automaticSettings.isChanged()  || settings.getUseAutomaticNetworkSettings()) ? networkName : "__CUSTOM_PROTOCOL_";
		final boolean useMediaProxy = settings.getUseMediaProxy();
		final boolean useStun = settings.getUseStun();
		final boolean useAutomaticNetworkSettings = settings.getUseAutomaticNetworkSettings();
		final boolean useTcp = Preferences.get(tcpPrefKey + "_tcp", false);
		final boolean isMediaProxyEnabled = settings.getIsMediaProxyEnabled();
		
		// In manual mode the stored protocol is used, with 1 kept as TCP and any other value
		// mapped to UDP; in automatic mode the stored TCP flag for the key picks 1 or 0.
		protocol = new SettingsUnkownValue<Integer>(!useAutomaticNetworkSettings ? 
		(settings.getProtocol() == 1 ? 1 : 0) 
		:  (useTcp ? 1 : 0) )
		{
			@Override
			public void onSave(Integer value)
			{
				int selectedProtocol = (value == null ? 0 : value);
				settings.setProtocol(selectedProtocol);
				Log.d("myMMXtc", "Protocol changed to " + selectedProtocol + ", make new configuration test");
				
				ConnectionManager conMan = Core.getInstance().getConnectionManager();
				// 0 means UDP, and any other value means TCP.
				conMan.onProtocolChanged(selectedProtocol == 0 ? Core.NetworkProtocol.Udp : Core.NetworkProtocol.Tcp);
				
				String networkName = conMan.getCurrentNetworkName();
				// Use the network specific key unless the custom settings are in use or there is no firewall test address
				String tcpPrefKey = (automaticSettings.isChanged() || 
				settings.getUseAutomaticNetworkSettings()) && Core.getInstance().hasFirewallSettingsTestAddress() ?
				networkName:"__CUSTOM_PROTOCOL_";
				Preferences.put(tcpPrefKey + "_tcp", Integer.valueOf(selectedProtocol));
				Preferences.save();
			}
		};
		
		addSettingsValue(protocol);
		
		stunSetting = new SettingsCheckBoxValue(R.id.check_settings_network_use_stun, useStun)
		{
			@Override
			public void onSave(boolean value)
			{
				// A disabled checkbox, such as STUN while automatic settings are on, saves
				// nothing.
				if(isEnabled() == true)
				{
					settings.setUseStun(value);
					Preferences.put("stun", value);
					Preferences.save();
				}
			}
		};

		addSettingsValue(stunSetting);

		mediaProxySetting = new SettingsCheckBoxValue(R.id.check_settings_network_use_media_proxy, useMediaProxy)
		{
			@Override
			public void onSave(boolean value)
			{
				if(isEnabled() == true)
				{
					// The preference is written even when the media proxy is not enabled, but
					// Settings only changes when it is.
					if(settings.getIsMediaProxyEnabled())
						settings.setUseMediaProxy(value);
					Preferences.put("mediaproxy", value);
					Preferences.save();
				}
			}
		};

		addSettingsValue(mediaProxySetting);
		// The media proxy checkbox is hidden when the media proxy is not enabled, although it is
		// still registered.
		setViewVisibility(R.id.check_settings_network_use_media_proxy, isMediaProxyEnabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only the STUN checkbox and the protocol choice are affected; media proxy stays as it is.
	 */
	private void setControlsEnabled(boolean enabled)
	{
		activity.findViewById(R.id.check_settings_network_use_stun).setEnabled(enabled);
		setChoiceEnabled(R.id.btn_settings_protocol, enabled);
	}
	
	/**
	 * Turns editing, focus, clicks and the cursor on or off together, then clears focus so a
	 * disabled field does not keep the keyboard target.
	 */
	private void setEditEnabled(int editFieldResourceId, boolean enabled)
	{
		EditText edit = (EditText)activity.findViewById(editFieldResourceId);
		
		edit.setEnabled(enabled);
		edit.setFocusable(enabled);
		edit.setClickable(enabled);
		edit.setCursorVisible(enabled);
		edit.clearFocus();
	}

	private void setChoiceEnabled(int id, boolean enabled)
	{
		// The id refers to a container holding a button and a label. A disabled label gets
		// Color.BLACK masked with 0x66FFFFFF, which is 0x66000000: black at about 40 percent
		// opacity.
		View choiceButton = activity.findViewById(id);
		
		choiceButton.findViewById(R.id.btn_setting_button).setEnabled(enabled);
		((TextView)choiceButton.findViewById(R.id.label_setting_choice_text)).setTextColor(enabled ? Color.BLACK : (Color.BLACK & 0x66FFFFFF));
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.settings_network_tabview;
	}
}
