/*
 * Holds the app's user settings in memory, persists them through Preferences and pushes many of
 * them into Core as they change. The constructor seeds defaults from string resources. load reads
 * stored values back only when the saved flag and version match, and it calls the setters so that
 * Core sees each value. loadNetworkConfiguration separately reads STUN, media proxy and protocol,
 * per network when automatic network settings are on. save writes the values back, with each codec
 * list flattened to space-separated names plus one enabled flag per codec. setupCategories builds
 * the ordered settings menu, whose ids getTabView turns into tab views.
 */
package se.dalnetro.mymmxtc.base;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.asynctask.AsyncTaskExecutor;
import se.dalnetro.mymmxtc.asynctask.SetUseMediaProxyAsyncTask;
import se.dalnetro.mymmxtc.tabview.AboutTabView;
import se.dalnetro.mymmxtc.tabview.BaseTabView;
import se.dalnetro.mymmxtc.tabview.SettingsCodecsTabView;
import se.dalnetro.mymmxtc.tabview.SettingsGeneralTabView;
import se.dalnetro.mymmxtc.tabview.SettingsIncomingCallTabView;
import se.dalnetro.mymmxtc.tabview.SettingsMediaMailTabView;
import se.dalnetro.mymmxtc.tabview.SettingsMediaTabView;
import se.dalnetro.mymmxtc.tabview.SettingsNetworkTabView;
import se.dalnetro.mymmxtc.tabview.SettingsTextTabView;

/**
 * Setting storage class, loads and saves settings through Preferences.
 */
public class Settings {

	/**
	 * One entry in the settings menu. It is an inner, non-static class, so each instance belongs
	 * to a Settings object.
	 */
	public class SettingsCategory {

		private int id;
		private String name;
		private int imageId;
		/**
		 * Set to true only by the name-only constructor. Such an entry has no tab id and relies on
		 * an overridden onClick.
		 */
		private boolean handlesInput = false; //User of settings category handles all input by itself

		/**
		 * Tab-backed entry: id must be one of the values getTabView switches on (1 to 8),
		 * otherwise that method yields null.
		 */
		public SettingsCategory(int id, String name, int imageId) {
			this.id = id;
			this.name = name;
			this.imageId = imageId;
		}

		/**
		 * Action entry: id stays 0, which getTabView maps to null, so a caller must use onClick
		 * instead of opening a tab.
		 */
		public SettingsCategory(String name, int imageId) {
			this.name = name;
			this.imageId = imageId;
			handlesInput = true;
		}

		public boolean isHandelingInput() {
			return handlesInput;
		}

		public int getId() {
			return id;
		}

		public int getImageId() {
			return imageId;
		}

		public String getName() {
			return name;
		}

		/**
		 * No-op here; only the anonymous exit entry built in setupCategories overrides it.
		 */
		public void onClick(BaseTabView parent) {
			//Handle input in child class
		}
	}

	/**
	 * Written by save and compared by load. Raising it makes load ignore every stored setting and
	 * set isInvalidVersion.
	 */
	static int SettingsVersion = 1;
	/**
	 * True after load found no saved settings or a version mismatch; save clears it.
	 */
	private boolean isInvalidVersion;
	List<SettingsCategory> categories = new ArrayList<>();
	private boolean startAtBoot = false;
	private boolean dialerUseAudio = true;
	private boolean dialerUseVideo = true;
	private boolean alwaysSaveTextConversations = false;
	/**
	 * 0 selects UDP and any other value TCP, as mapped in setProtocol.
	 */
	private int    protocol = 1;
	private int    encryption = 0;
    private int    mediaPortIntervalMin = 8000;
	private int    mediaPortIntervalMax = 8099;
	private int download = 1;
	private int upload = 1;
	private int wifiBandwidth = 0;
	private int mobileDataBandwidth = 0;

	/**
	 * Bandwidth index from configuration, clamped to 0..2 in the constructor. It is the initial
	 * Wi-Fi and mobile value and the fallback in load.
	 */
	private int defaultBandwidthIndex = 0;
	private boolean useStun = false;
	private boolean useMediaProxy = false;
	private boolean useAutomaticNetworkSettings = false;
	/**
	 * Kept apart from useMediaProxy and only read or written through its own accessor pair;
	 * neither save nor load touches it.
	 */
	private boolean isMediaProxyEnabled = false;
	private String sipRoute = "";
	private int sentTextColor = Color.BLACK;
	private int receivedTextColor = Color.BLACK;
	private int sentBackgroundColor = Color.WHITE;
	private int receivedBackgroundColor = Color.WHITE;
	private int sentTextSize = 1;
	private int receivedTextSize = 1;
	private int maxResolution = 1;
	private int maxFramerate = 1;
	private boolean useAudio = true;
	private boolean echoCancelation = true;
	private boolean automaticGainControl = true;
	private boolean useFlash = true;
	private boolean useAbsenceMessage = true;
	private String mediaMessage = "";
	private List<CodecSettingItem> savedVideoCodecs = new ArrayList<>();
	private List<CodecSettingItem> savedAudioCodecs = new ArrayList<>();
	private List<CodecSettingItem> savedTextCodecs = new ArrayList<>();

	public Settings() {
		// In tablet UI the background color and text color are set to white and black respectively as default.
		// Phone UI reads the default text color from the configuration.
		if (Core.getInstance().isTablet() == false) { 
			String colorNumberStr = myMMXtcApplication.getContext().getString(R.string.config_default_text_color);
			if (colorNumberStr != null && colorNumberStr.equals("") == false) {
				// The configured string is an index into getTextColors, not a color value. For
				// example "0" picks the first entry of that list for both sent and received text.
				Integer colorIndex = Integer.parseInt(colorNumberStr);
				sentTextColor = getTextColors().get(colorIndex);
				receivedTextColor = getTextColors().get(colorIndex);
			} else {
				// An empty configuration value on a phone gives white text for both directions.
				sentTextColor = Color.WHITE;
				receivedTextColor = Color.WHITE;
			}
		}

		String encryptionNumberStr = myMMXtcApplication.getContext().getString(R.string.config_default_encryption_policy);
		// An empty resource value falls back to encryption 0. Otherwise the number is stored
		// as-is, without going through setEncryption, so Core is not told here.
		if (encryptionNumberStr == null || encryptionNumberStr.isEmpty()) {
			encryption = 0;
		} else {
			encryption = Integer.parseInt(encryptionNumberStr);
		}

		try {
			// A value that does not parse leaves defaultBandwidthIndex at 0 and skips the log
			// line, since the catch block ignores the exception.
			defaultBandwidthIndex = Integer.parseInt(myMMXtcApplication.getContext().getString(R.string.config_default_bandwidth_index));
			Log.d("myMMXtc", "Settings: defaultBandwidthIndex=" + defaultBandwidthIndex);
			// Clamp to 0..2: "-1" becomes 0 and "5" becomes 2.
			if (defaultBandwidthIndex < 0) {
				defaultBandwidthIndex = 0;
			} else if (defaultBandwidthIndex > 2) {
				defaultBandwidthIndex = 2;
			}
		} catch (Exception ex) {
			//Just do nothing
		}

		// Both networks start from the same index; load may later replace them with stored values.
		setWifiBandwidth(defaultBandwidthIndex);
		setMobileDataBandwidth(defaultBandwidthIndex);
	}

	public boolean isInvalidVersion() {
		return isInvalidVersion;
	}

	/**
	 * Exact, case-sensitive match against each comma-separated token, so surrounding spaces in the
	 * input prevent a match.
	 */
	private boolean categoriesContainsElement(String[] categoriesCollection, String match) {
		for (String category : categoriesCollection) {
			if (category.equals(match)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the menu from a comma-separated list. Order is fixed by this method, not by the
	 * input. Text needs Core text support, and media needs video or audio support. Codecs is added
	 * when the input is null or mentions "codecs". About and exit are always appended, with exit
	 * last. With null input only codecs, about and exit appear; for example "media,general" on a
	 * device with audio gives general, media, codecs? no, then about and exit.
	 */
	public void setupCategories(String inputCategories) {
		// Clearing first means repeated calls replace the list rather than adding duplicates.
		categories.clear();
		Core core = Core.getInstance();
		final Context context = myMMXtcApplication.getContext();
		//Category ids are the tab ids handled in getTabView
		if (inputCategories != null) {
			String[] categoriesCollection = inputCategories.split(",");

			if (categoriesContainsElement(categoriesCollection, "general")) {
				categories.add(new SettingsCategory(1,
						context.getString(R.string.button_settings_general),
						R.drawable.ico_settings_general));
			}

			if (categoriesContainsElement(categoriesCollection, "network")) {
				categories.add(new SettingsCategory(2,
						context.getString(R.string.button_settings_network),
						R.drawable.ico_settings_network));
			}

			if (core.isTextAvailable() && categoriesContainsElement(categoriesCollection, "text")) {
				categories.add(new SettingsCategory(3,
						context.getString(R.string.button_settings_text),
						R.drawable.ico_settings_text));
			}

			if ((core.isVideoAvailable() || core.isAudioAvailable()) && categoriesContainsElement(categoriesCollection, "media")) {
				categories.add(new SettingsCategory(4,
						context.getString(R.string.button_settings_media),
						R.drawable.ico_settings_media));
			}

			if (categoriesContainsElement(categoriesCollection, "incoming_call")) {
				categories.add(new SettingsCategory(5,
						context.getString(R.string.button_settings_incoming_call),
						R.drawable.ico_settings_incoming));
			}

			if (categoriesContainsElement(categoriesCollection, "media_mail")) {
				categories.add(new SettingsCategory(6,
						context.getString(R.string.button_settings_media_mail),
						R.drawable.ico_settings_mediamail));
			}
		}

		//codecs is default
		if (inputCategories == null || inputCategories.indexOf("codecs") >= 0) {
			categories.add(new SettingsCategory(7,
					context.getString(R.string.button_settings_codecs),
					R.drawable.ico_settings_codecs));
		}

		//about is default
		categories.add(new SettingsCategory(8,
				context.getString(R.string.button_settings_about),
				R.drawable.ico_settings_about));

		//exit is default
		categories.add(new SettingsCategory(context.getString(R.string.button_settings_general_exit),
				R.drawable.logout) {
			@Override
			public void onClick(BaseTabView parent) {
				parent.showConfirmationDialog(
						context.getString(R.string.label_settings_general_exit_question),
						context.getString(R.string.button_yes),
						context.getString(R.string.button_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, final int id) {
								// Only the yes button has a listener; passing null for no leaves
								// the app running when it is chosen.
								myMMXtcApplication.getInstance().exit();
							}
						},
						null);
			}
		});
	}

	/**
	 * Maps a category id from setupCategories to a new tab view on every call. Id 0, used by the
	 * exit entry, and any other unknown id return null.
	 */
	public BaseTabView getTabView(int selectedItemIndex) {
		BaseTabView selectedItem;
		switch(selectedItemIndex) {
			case 8: 
				selectedItem = new AboutTabView();
				break;
			case 7:
				selectedItem = new SettingsCodecsTabView();
				break;
			case 1:
				selectedItem = new SettingsGeneralTabView();
				break;
			case 2:
				selectedItem = new SettingsNetworkTabView();
				break;
			case 4:
				selectedItem = new SettingsMediaTabView();
				break;
			case 3:
				selectedItem = new SettingsTextTabView();
				break;
			case 6:
				selectedItem = new SettingsMediaMailTabView();
				break;
			case 5:
				selectedItem = new SettingsIncomingCallTabView();
				break;
			default:
				selectedItem = null;
				break;
		}
		return selectedItem;
	}

	/**
	 * With video unavailable, each text color is compared with its background via
	 * Util.textColorNeedsToChange. A zero result leaves the color alone; a result equal to
	 * Color.WHITE switches the text to black; any other non-zero result switches it to white. With
	 * video available nothing changes.
	 */
	public void checkTextColorRange() {
		Core core = Core.getInstance();
		//We need to make sure th text color is not the same as the background color if Video is not available
		if (core.isVideoAvailable() == false) {
			int needsToChangeSentTextColor = Util.textColorNeedsToChange(getSentTextColor(), getSentBackgroundColor());
			if (needsToChangeSentTextColor != 0) {
				setSentTextColor(needsToChangeSentTextColor == Color.WHITE ? Color.BLACK : Color.WHITE);
			}
			int needsToChangeReceivedTextColor = Util.textColorNeedsToChange(getReceivedTextColor(), getReceivedBackgroundColor());
			if (needsToChangeReceivedTextColor != 0) {
				setReceivedTextColor(needsToChangeReceivedTextColor == Color.WHITE ? Color.BLACK : Color.WHITE);
			}
		}
	}

	/**
	 * Builds a fresh list of 20 colors on each call, so callers can keep indices into it but
	 * should not rely on identity between calls.
	 */
	public List<Integer> getBackgroundColors() {
		List<Integer> colors = new ArrayList<>();
		colors.add(Color.rgb(255, 255, 255));
		colors.add(Color.rgb(242, 241, 241));
		colors.add(Color.rgb(248, 246, 233));
		colors.add(Color.rgb(236, 246, 252));
		colors.add(Color.rgb(225, 236, 204));
		colors.add(Color.rgb(234, 216, 230));
		colors.add(Color.rgb(255, 218, 3));
		colors.add(Color.rgb(123, 180, 32));
		colors.add(Color.rgb(19, 33, 75));
		colors.add(Color.rgb(0, 0, 0));
		colors.add(Color.rgb(128, 128, 128));
		colors.add(Color.rgb(192, 192, 192));
		colors.add(Color.rgb(255, 0, 0));
		colors.add(Color.rgb(255, 128, 64));
		colors.add(Color.rgb(128, 255, 255));
		colors.add(Color.rgb(128, 0, 255));
		colors.add(Color.rgb(128, 128, 0));
		colors.add(Color.rgb(0, 128, 192));
		colors.add(Color.rgb(0, 128, 255));
		colors.add(Color.rgb(128, 64, 64));
		return colors;    	
	}

	/**
	 * Fresh list of 20 text colors per call. The constructor indexes into it with the configured
	 * default text color number.
	 */
	public List<Integer> getTextColors() {
		List<Integer> colors = new ArrayList<>();
		colors.add(Color.rgb(0, 0, 0));
		colors.add(Color.rgb(51, 51, 51));
		colors.add(Color.rgb(93, 93, 93));
		colors.add(Color.rgb(241, 241, 241));
		colors.add(Color.rgb(255, 255, 255));
		colors.add(Color.rgb(248, 246, 233));
		colors.add(Color.rgb(255, 218, 3));
		colors.add(Color.rgb(123, 180, 32));
		colors.add(Color.rgb(44, 79, 31));
		colors.add(Color.rgb(19, 33, 75));
		colors.add(Color.rgb(128, 128, 128));
		colors.add(Color.rgb(192, 192, 192));
		colors.add(Color.rgb(255, 0, 0));
		colors.add(Color.rgb(255, 128, 64));
		colors.add(Color.rgb(128, 255, 255));
		colors.add(Color.rgb(128, 0, 255));
		colors.add(Color.rgb(128, 128, 0));
		colors.add(Color.rgb(0, 128, 192));
		colors.add(Color.rgb(0, 128, 255));
		colors.add(Color.rgb(128, 64, 64));
		return colors;    	
	}

	public List<SettingsCategory> getCategories() {
		return categories;
	}

	public boolean isStartAtBoot() {
		return startAtBoot;
	}

	public void setStartAtBoot(boolean startAtBoot) {
		this.startAtBoot = startAtBoot;
	}

	public boolean isDialerUseAudio() {
		return dialerUseAudio;
	}

	public void setDialerUseAudio(boolean dialerUseAudio) {
		this.dialerUseAudio = dialerUseAudio;
		// Also pushes the value to Core.setUseAudio, the same Core call setUseAudio makes, so
		// whichever of the two runs last decides Core's state.
		Core.getInstance().setUseAudio(dialerUseAudio);
	}

	public boolean isDialerUseVideo() {
		return dialerUseVideo;
	}

	public void setDialerUseVideo(boolean dialerUseVideo) {
		this.dialerUseVideo = dialerUseVideo;
		Core.getInstance().setUseVideo(dialerUseVideo);
	}

	public boolean isAlwaysSaveTextConversations() {
		return alwaysSaveTextConversations;
	}

	public void setAlwaysSaveTextConversations(boolean alwaysSaveTextConversations) {
		this.alwaysSaveTextConversations = alwaysSaveTextConversations;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
		// Core only knows two protocols: 0 maps to UDP and every other value to TCP.
		Core.getInstance().setProtocol(protocol == 0 ? Core.NetworkProtocol.Udp : Core.NetworkProtocol.Tcp);
	}

	public int getEncryption() {
		return encryption;
	}

	public void setEncryption(int encryption) {
		this.encryption = encryption;
		Core.getInstance().setEncryption(encryption);
	}

	public int getMediaPortIntervalMin() {
		return mediaPortIntervalMin;
	}

	public void setMediaPortIntervalMin(int mediaPortIntervalMin) {
		this.mediaPortIntervalMin = mediaPortIntervalMin;
	}

	public int getMediaPortIntervalMax() {
		return mediaPortIntervalMax;
	}

	public void setMediaPortIntervalMax(int mediaPortIntervalMax) {
		this.mediaPortIntervalMax = mediaPortIntervalMax;
	}

	public int getDownload() {
		return download;
	}

	public void setDownload(int download) {
		this.download = download;
	}

	public int getUpload() {
		return upload;
	}

	public void setUpload(int upload) {
		this.upload = upload;
	}

	public int getWifiBandwidth() {
		return wifiBandwidth;
	}

	public void setWifiBandwidth(int wifiBandwidth) {
		this.wifiBandwidth = wifiBandwidth;
	}

	public int getMobileDataBandwidth() {
		return mobileDataBandwidth;
	}

	public void setMobileDataBandwidth(int mobileDataBandwidth) {
		this.mobileDataBandwidth = mobileDataBandwidth;
	}

	public String getSipRoute() {
		return sipRoute;
	}

	public void setSipRoute(String sipRoute) {
		// Null or empty routes skip the prefix handling and reach Core.setRoute unchanged.
		this.sipRoute = sipRoute;
		//Check if it needs to add prefix
		if (this.sipRoute != null && this.sipRoute.isEmpty() == false) {
			//First trim it if there are any address prefixes included 
			this.sipRoute = Core.trimAddressPrefix(this.sipRoute);
			//Then add prefix
			this.sipRoute = Core.getInstance().getSipPrefix() + this.sipRoute;
		}
		// Core is updated on every call, including with an empty or null route.
		Core.getInstance().setRoute(this.sipRoute);
	}

	public void setUseStun(boolean useStun) {
		this.useStun = useStun;
		Core.getInstance().setUseStun(useStun);
	}

	public boolean getUseStun() {
		return this.useStun;
	}

	/**
	 * Stores the flag only, without telling Core or the server. loadNetworkConfiguration likewise
	 * assigns the field directly.
	 */
	public void setUseMediaProxyValue(boolean useMediaProxy) {
		this.useMediaProxy = useMediaProxy;
	}

	public void setIsMediaProxyEnabled(boolean isMediaProxyEnabled) {
		this.isMediaProxyEnabled = isMediaProxyEnabled;
	}

	/**
	 * Stores the flag and tells Core, then pushes it to the server through
	 * SetUseMediaProxyAsyncTask only when the connection is up. With the connection down no retry
	 * is scheduled here.
	 */
	public void setUseMediaProxy(boolean useMediaProxy) {
		this.useMediaProxy = useMediaProxy;
		Log.d("myMMXtc", "--- Settings setUseMediaProxy("+useMediaProxy+")");

		Core.getInstance().setUsingMediaProxy(useMediaProxy);

		//Only send the change while the connection is up
		if (!Core.getInstance().getConnectionManager().isConnectionDown()) {
			SetUseMediaProxyAsyncTask task = new SetUseMediaProxyAsyncTask(useMediaProxy) {
				@Override
				public void setUseMediaProxyResult(boolean result) {
					Log.d("myMMXtc", "setUseMediaProxy result="+result);
				}

				@Override
				public void connectionFailed() {
					Log.d("myMMXtc", "setUseMediaProxy connectionFailed");
				}
			};
			AsyncTaskExecutor.executeConcurrently(task);
		}
	}

	public void setUseAutomaticNetworkSettings(boolean useAutomaticNetworkSettings) {
		this.useAutomaticNetworkSettings = useAutomaticNetworkSettings;
	}

	public boolean getUseMediaProxy() {
		return this.useMediaProxy;
	}

	public boolean getIsMediaProxyEnabled() {
		return this.isMediaProxyEnabled;
	}

	public boolean getUseAutomaticNetworkSettings() {
		return this.useAutomaticNetworkSettings;
	}

	public int getSentTextColor() {
		return sentTextColor;
	}

	public void setSentTextColor(int sentTextColor) {
		this.sentTextColor = sentTextColor;
	}

	public int getReceivedTextColor() {
		return receivedTextColor;
	}

	public void setReceivedTextColor(int receivedTextColor) {
		this.receivedTextColor = receivedTextColor;
	}

	public int getSentBackgroundColor() {
		return sentBackgroundColor;
	}

	public void setSentBackgroundColor(int sentBackgroundColor) {
		this.sentBackgroundColor = sentBackgroundColor;
	}

	public int getReceivedBackgroundColor() {
		return receivedBackgroundColor;
	}

	public void setReceivedBackgroundColor(int receivedBackgroundColor) {
		this.receivedBackgroundColor = receivedBackgroundColor;
	}

	public int getSentTextSize() {
		return sentTextSize;
	}

	public void setSentTextSize(int sentTextSize) {
		this.sentTextSize = sentTextSize;
	}

	public int getReceivedTextSize() {
		return receivedTextSize;
	}

	public void setReceivedTextSize(int receivedTextSize) {
		this.receivedTextSize = receivedTextSize;
	}

	public int getMaxResolution() {
		return maxResolution;
	}

	public void setMaxResolution(int maxResolution) {
		this.maxResolution = maxResolution;
	}

	public int getMaxFramerate() {
		return maxFramerate;
	}

	public void setMaxFramerate(int maxFramerate) {
		this.maxFramerate = maxFramerate;
	}

	public boolean isUseAudio() {
		return useAudio;
	}

	public void setUseAudio(boolean useAudio) {
		this.useAudio = useAudio;
		Core.getInstance().setUseAudio(useAudio);
	}

	public boolean isEchoCancelation() {
		return echoCancelation;
	}

	public void setEchoCancelation(boolean echoCancelation) {
		this.echoCancelation = echoCancelation;
		Core.getInstance().setUseEchoCancellation(echoCancelation);
	}

	public boolean isAutomaticGainControl() {
		return automaticGainControl;
	}

	public void setAutomaticGainControl(boolean automaticGainControl) {
		this.automaticGainControl = automaticGainControl;
		Core.getInstance().setUseAutomaticGainControl(automaticGainControl);
	}

	public boolean isUseFlash() {
		return this.useFlash;
	}

	public void setUseFlash(boolean useFlash) {
		this.useFlash = useFlash;
	}

	public boolean isUseAbsenceMessage() {
		return useAbsenceMessage;
	}

	public void setUseAbsenceMessage(boolean useAbsenceMessage) {
		this.useAbsenceMessage = useAbsenceMessage;
	}

	public String getMediaMessage() {
		return mediaMessage;
	}

	public void setMediaMessage(String mediaMessage) {
		this.mediaMessage = mediaMessage;
	}

	/**
	 * Network-path values (STUN, media proxy, protocol) and startAtBoot, useAbsenceMessage and
	 * mediaMessage are not written here; loadNetworkConfiguration reads the first three from their
	 * own keys.
	 */
	public void save() {
		isInvalidVersion = false;
		// The version and the isSettingsSaved flag are what load checks before reading anything
		// else.
		Preferences.put("SettingsVersion", SettingsVersion);
		Preferences.put("isSettingsSaved", true);
		Preferences.put("dialerUseAudio", isDialerUseAudio());
		Preferences.put("dialerUseVideo", isDialerUseVideo());
		Preferences.put("alwaysSaveTextConversations", isAlwaysSaveTextConversations());
		Preferences.put("mediaPortIntervalMin", getMediaPortIntervalMin());
		Preferences.put("mediaPortIntervalMax", getMediaPortIntervalMax());
		Preferences.put("sipRoute", getSipRoute());
		Preferences.put("upload", getUpload());
		Preferences.put("download", getDownload());
		Preferences.put("wifiBandwidth", getWifiBandwidth());
		Preferences.put("mobileDataBandwidth", getMobileDataBandwidth());
		Preferences.put("sentTextColor", getSentTextColor());
		Preferences.put("sentTextBackgroundColor", getSentBackgroundColor());
		Preferences.put("sentTextSize", getSentTextSize());
		Preferences.put("receivedTextColor", getReceivedTextColor());
		Preferences.put("receivedTextBackgroundColor", getReceivedBackgroundColor());
		Preferences.put("receivedTextSize", getReceivedTextSize());
		Preferences.put("useAudio", isUseAudio());
		Preferences.put("useEchoCancelation", isEchoCancelation());
		Preferences.put("useAutomaticGainControl", isAutomaticGainControl());
		Preferences.put("maxFramerate", getMaxFramerate());
		Preferences.put("maxResolution", getMaxResolution());
		Preferences.put("useFlash", isUseFlash());
		Preferences.put("encryption", getEncryption());
		saveCodecList("videoCodecList", getSavedVideoCodecs());
		saveCodecList("audioCodecList", getSavedAudioCodecs());
		saveCodecList("textCodecList", getSavedTextCodecs());
		// Called last, after every put, including the codec lists.
		Preferences.save();
	}

	/**
	 * Stores the names as one string with a trailing space, for example codecs A and B give "A B
	 * ". Each enabled state goes under name + "_enabled" as 1 or 0. Names must not contain spaces,
	 * or loadSavedCodecs will split them apart.
	 */
	private void saveCodecList(String codecListName, List<CodecSettingItem> codecList) {
		String codecListStr = "";
		for (CodecSettingItem codec : codecList) {
			codecListStr = codecListStr +  codec.getName() + " ";
		}
		Preferences.put(codecListName, codecListStr);

		for (CodecSettingItem codec : codecList) {
			Preferences.put(codec.getName()+"_enabled", codec.isChecked()?1:0);
		}
	}

	/**
	 * Reads stored values through the setters, so Core-linked setters (audio, video, echo
	 * cancellation, gain control, route, encryption) take effect immediately. If nothing was saved
	 * or the version differs, every field keeps its current value.
	 */
	public void load() {
		boolean isSaved = Preferences.get("isSettingsSaved", false);
		if (isSaved == false) {
			Log.d("myMMXtc","no settings to load");
			isInvalidVersion = true;
			return;
		}
		int version = Preferences.get("SettingsVersion", -1);
		if (version != SettingsVersion) {
			isInvalidVersion = true;
			Log.d("myMMXtc","no settings to load, invalid settings version");
			return;
		}
		setDialerUseAudio(Preferences.get("dialerUseAudio", true));
		setDialerUseVideo(Preferences.get("dialerUseVideo", true));
		setAlwaysSaveTextConversations(Preferences.get("alwaysSaveTextConversations", false));
		setMediaPortIntervalMin(Preferences.get("mediaPortIntervalMin", 8000));
		// The fallback here is 8200, while the field starts at 8099, so a missing key changes the
		// upper port.
		setMediaPortIntervalMax(Preferences.get("mediaPortIntervalMax", 8200));
		setSipRoute(Preferences.get("sipRoute", ""));
		setUpload(Preferences.get("upload", 0));
		setDownload(Preferences.get("download", 0));
		setWifiBandwidth(Preferences.get("wifiBandwidth", defaultBandwidthIndex));
		setMobileDataBandwidth(Preferences.get("mobileDataBandwidth", defaultBandwidthIndex));
		// The background color is set before the text color for both directions. These setters
		// only store values; checkTextColorRange is not called here.
		setSentBackgroundColor(Preferences.get("sentTextBackgroundColor", Color.WHITE));
		setSentTextColor(Preferences.get("sentTextColor", Color.BLACK));
		setSentTextSize(Preferences.get("sentTextSize", 1));		
		setReceivedBackgroundColor(Preferences.get("receivedTextBackgroundColor", Color.WHITE));
		setReceivedTextColor(Preferences.get("receivedTextColor", Color.BLACK));
		setReceivedTextSize(Preferences.get("receivedTextSize", 1));
		setUseAudio(Preferences.get("useAudio", true));
		setEchoCancelation(Preferences.get("useEchoCancelation", true));
		setAutomaticGainControl(Preferences.get("useAutomaticGainControl", true));
		setMaxFramerate(Preferences.get("maxFramerate", 0));
		setMaxResolution(Preferences.get("maxResolution", 0));
		setUseFlash(Preferences.get("useFlash", true));
		setEncryption(Preferences.get("encryption", 0));
		// The codec lists are replaced wholesale, so earlier calls to setVisible or setSaved codec
		// lists are lost unless saved first.
		savedVideoCodecs = loadSavedCodecs("videoCodecList");
		savedAudioCodecs = loadSavedCodecs("audioCodecList");
		savedTextCodecs = loadSavedCodecs("textCodecList");
	}

	/**
	 * With automatic network settings on and a firewall test address available, STUN, media proxy
	 * and protocol come from keys prefixed with the current network name, defaulting to off, off
	 * and UDP. Otherwise global keys are read, with the current field values as fallbacks. Both
	 * paths end by telling Core the media proxy flag and calling setBitrates.
	 */
	public void loadNetworkConfiguration() {
		Core core = Core.getInstance();
		if (getUseAutomaticNetworkSettings() && core.hasFirewallSettingsTestAddress()) {
			String networkName = core.getConnectionManager().getCurrentNetworkName();
			setUseStun(Preferences.get(networkName + "_stun", false));
			// Assigned directly instead of through setUseMediaProxy, so no server request is sent
			// while loading.
			useMediaProxy = Preferences.get(networkName + "_mediaproxy", false);
			setProtocol(Preferences.get(networkName + "_tcp", 0));
		} else {
			setUseStun(Preferences.get("stun", useStun));
			useMediaProxy = Preferences.get("mediaproxy", useMediaProxy);
			setProtocol(Preferences.get("__CUSTOM_PROTOCOL__tcp", protocol));
		}
		core.setUsingMediaProxy(useMediaProxy);
		core.setBitrates();	
	}

	/**
	 * Reverses saveCodecList: splits on single spaces and drops empty tokens, so the trailing
	 * space and an empty stored string produce nothing. A codec whose enabled key is missing loads
	 * as disabled.
	 */
	private List<CodecSettingItem> loadSavedCodecs(String listName) {
		List<CodecSettingItem> savedCodecs = new ArrayList<>();
		String savedCodecsStr = Preferences.get(listName, "");
		if (savedCodecsStr != null)	{
			String[] savedCodecArray = savedCodecsStr.split(" ");
			for (String savedCodecName : savedCodecArray) {
				if (savedCodecName != null && savedCodecName.isEmpty() == false) {
					boolean isEnabled = Preferences.get(savedCodecName+"_enabled", 0) == 1;
					savedCodecs.add(new CodecSettingItem(savedCodecName, isEnabled));
				}
			}
		}
		return savedCodecs;		
	}

	public List<CodecSettingItem> getSavedVideoCodecs() {
		return savedVideoCodecs;
	}

	public List<CodecSettingItem> getSavedAudioCodecs() {
		return savedAudioCodecs;
	}

	public List<CodecSettingItem> getSavedTextCodecs() {
		return savedTextCodecs;
	}

	/**
	 * Linear search by exact name; returns the first match or null.
	 */
	private CodecSettingItem getSavedCodec(List<CodecSettingItem> codecList, String codecName) {
		for (CodecSettingItem codecItem : codecList) {
			if (codecItem.getName().equals(codecName)) {
				return codecItem;
			}
		}
		return null;
	}	

	public void setVisibleVideoCodecs(List<String> visibleVideoCodecs) {
		savedVideoCodecs = setVisibleCodecs(savedVideoCodecs, visibleVideoCodecs);
	}

	public void setVisibleAudioCodecs(List<String> visibleAudioCodecs) {
		savedAudioCodecs = setVisibleCodecs(savedAudioCodecs, visibleAudioCodecs);
	}

	public void setVisibleTextCodecs(List<String> visibleTextCodecs) {
		savedTextCodecs = setVisibleCodecs(savedTextCodecs, visibleTextCodecs);
	}

	/**
	 * Result lists visible codecs first, in their given order, reusing saved items so their
	 * checked state survives. Unknown names are added checked. Saved codecs that are not visible
	 * are appended afterwards. Example: saved [A off, B on], visible [C, A] gives [C on, A off, B
	 * on].
	 */
	private List<CodecSettingItem> setVisibleCodecs(List<CodecSettingItem> savedCodecs, List<String> visibleCodecs) {
		//If a codec exist in visibleCodecs but not in saved MAKE SURE it is added
		List<CodecSettingItem> newSavedCodecs = new ArrayList<>();

		for (String codecName : visibleCodecs) {
			CodecSettingItem savedCodec = getSavedCodec(savedCodecs, codecName);
			if (savedCodec == null) {
				savedCodec = new CodecSettingItem(codecName, true);
			}
			newSavedCodecs.add(savedCodec);
		}

		for (CodecSettingItem savedCodec : savedCodecs) {
			if (getSavedCodec(newSavedCodecs, savedCodec.getName()) == null) {
				newSavedCodecs.add(savedCodec);
			}
		}    	

		return newSavedCodecs;
	}

	public void setSavedVideoCodecs(List<CodecSettingItem> videoCodecList) {
		savedVideoCodecs = setSavedCodecs(savedVideoCodecs, videoCodecList);
	}

	public void setSavedAudioCodecs(List<CodecSettingItem> audioCodecList) {
		savedAudioCodecs = setSavedCodecs(savedAudioCodecs, audioCodecList);
	}

	public void setSavedTextCodecs(List<CodecSettingItem> textCodecList) {
		savedTextCodecs = setSavedCodecs(savedTextCodecs, textCodecList);
	}

	/**
	 * Like setVisibleCodecs, but copies each incoming item's checked state onto the existing saved
	 * object, so that object changes in place. Example: saved [A on, B on], incoming [B off] gives
	 * [B off, A on].
	 */
	private List<CodecSettingItem> setSavedCodecs(List<CodecSettingItem> savedCodecs, List<CodecSettingItem> codecList) {
		List<CodecSettingItem> newSavedCodecs = new ArrayList<>();
		for (CodecSettingItem codec : codecList) {
			CodecSettingItem savedCodec = getSavedCodec(savedCodecs, codec.getName());
			if (savedCodec == null) {
				savedCodec = new CodecSettingItem(codec.getName(), true);
			}
			savedCodec.setChecked(codec.isChecked());
			newSavedCodecs.add(savedCodec);
		}

		for (CodecSettingItem savedCodec : savedCodecs) {
			if (getSavedCodec(newSavedCodecs, savedCodec.getName()) == null) {
				newSavedCodecs.add(savedCodec);
			}
		}    	

		return newSavedCodecs;		
	}

	/**
	 * Buckets a pixel-like size into 0..3 using upper bounds 14, 20 and 26. For example 18 gives 1
	 * and 27 gives 3. getTextSize maps the index back to the bucket's upper bound.
	 */
	public static int getTextSizeIndex(float textSize) {
		int size;
		if (textSize <= 14) {
			size = 0;
		} else if (textSize <= 20) {
			size = 1;
		} else if (textSize <= 26) {
			size = 2;
		} else {
			size = 3;
		}
		return size;
	}

	/**
	 * Inverse of getTextSizeIndex: 0, 1, 2 and 3 give 14, 20, 26 and 32. Any other index,
	 * including negatives, also gives 32.
	 */
	public float getTextSize(int size) {
		float textSize;
		switch (size) {
			case 0:
				textSize = 14;
				break;
			case 1:
				textSize = 20;
				break;
			case 2:
				textSize = 26;
				break;
			case 3:
			default:
				textSize = 32;
				break;
		}
		return textSize;
	}
}
