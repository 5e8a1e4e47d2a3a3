/*
 * Shows the general settings: two checkbox values backed by Settings, plus clear-history and
 * logout buttons, each behind a yes/no confirmation. onCreate registers the checkboxes with the
 * base class, wires the buttons and then sets visibility. The start-at-boot checkbox is always
 * hidden, clear history shows only while the Core service is not bound, and the save-text checkbox
 * shows only when saving text is allowed. A confirmed logout clears the stored password, starts
 * LoginActivity and finishes this activity. It then logs out of Core, resets the start tab and tab
 * history, and sets the service offline.
 */
package se.dalnetro.mymmxtc.tabview;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.base.CallHistory;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreService;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

/**
 *
 * The view for the general settings sub tab.
 *
 */
public class SettingsGeneralTabView extends BaseSettingsTabView
{
	public SettingsGeneralTabView()
	{}
	
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	Core c = Core.getInstance();
    	final Settings settings = c.getSettings();

    	// Each checkbox value starts from the saved setting, and its onSave writes the new state
    	// back to Settings.
    	addSettingsValue(new SettingsCheckBoxValue(R.id.check_settings_general_start_at_boot,
    			settings.isStartAtBoot())
			{
				public void onSave(boolean newValue)
				{
					settings.setStartAtBoot(newValue);
				}
			});
    	
    	addSettingsValue(new SettingsCheckBoxValue(R.id.check_settings_general_always_save_text_conversations,
    			settings.isAlwaysSaveTextConversations())
			{
				public void onSave(boolean newValue)
				{
					settings.setAlwaysSaveTextConversations(newValue);
				}
			});

		activity.findViewById(R.id.btn_settings_general_clear_history).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onClearHistory();
				}
			});

		activity.findViewById(R.id.btn_settings_general_logout).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onLogout();
				}
			});

    	// Hidden here whatever its saved value, after it has been registered as a settings value.
    	setViewVisibility(R.id.check_settings_general_start_at_boot, View.GONE);
		// The clear-history container is GONE while Core reports the service as bound and VISIBLE
		// otherwise.
		setViewVisibility(R.id.btn_settings_general_clear_history_container, (c.isServiceBound() ? View.GONE : View.VISIBLE));
    	setViewVisibility(R.id.check_settings_general_always_save_text_conversations, (c.isAllowedToSaveText() ? View.VISIBLE : View.GONE));

    	final TextView heading = (TextView)activity.findViewById(R.id.label_setting_category_text);
    	
    	// CollectionItemInfo with -1 positions and heading true marks the category title as a
    	// heading, and the description adds a spoken hint.
    	heading.setAccessibilityDelegate(new View.AccessibilityDelegate()
    		{
    			@Override
    			public void onInitializeAccessibilityNodeInfo(View host,
    				AccessibilityNodeInfo info)
    			{
    				super.onInitializeAccessibilityNodeInfo(host, info);
    				info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(-1, -1, -1, -1, true));
    				info.setContentDescription(heading.getText() + ". " + activity.getString(R.string.heading_accessibility_text));
    			}
    		});

    	final TextView usingTheApp = (TextView)activity.findViewById(R.id.label_settings_general_using_the_app_header);
    	
    	// Same heading treatment for the using-the-app section header, with its own text read at
    	// the time the node info is built.
    	usingTheApp.setAccessibilityDelegate(new View.AccessibilityDelegate()
    		{
    			@Override
    			public void onInitializeAccessibilityNodeInfo(View host,
    				AccessibilityNodeInfo info)
    			{
    				super.onInitializeAccessibilityNodeInfo(host, info);
    				info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(-1, -1, -1, -1, true));
    				info.setContentDescription(usingTheApp.getText() + ". " + activity.getString(R.string.heading_accessibility_text));
    			}
    		});
    }

	/**
	 * Confirm and clear call and text history if user answers yes.
	 */
	public void onClearHistory()
	{
		// The negative listener is null, so answering no only dismisses the dialog.
		showConfirmationDialog(activity.getString(R.string.label_settings_general_clear_history_question),
				activity.getString(R.string.button_yes),
				activity.getString(R.string.button_no),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						CallHistory.clearAll();
					}
				}, null);
	}

	/**
	 * Confirm and logout if user answers yes.
	 */
	public void onLogout()
	{
		showConfirmationDialog(activity.getString(R.string.label_settings_general_logout_question),
				activity.getString(R.string.button_yes),
				activity.getString(R.string.button_no),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						//Clear saved password.
						Preferences.put("password", "");
						// Saves right after the password is emptied, so the cleared value is
						// written before the app moves to the login screen.
						Preferences.save();

						//Restart from login activity.
						Intent intent = new Intent().setClass(activity, LoginActivity.class);
						// The login activity is started before this one finishes, so the user
						// lands on the login screen.
						activity.startActivity(intent);
						activity.finish();

						Core core = Core.getInstance();
						// The login error is reset to 0 before logout, so the login screen does
						// not start with an old error.
						core.setLoginError(0);
						core.logout();

						//Change default tab.
						core.setDesiredStartTab(core.getDefaultStartTab());

						//Clear tab history.
						TabHistoryManager.clear();
						// Runs after TabHistoryManager.clear(), so the emptied history is not
						// filled again by tab.
						tab.setSaveHistory(false);

						// Clear online status.
						CoreService.getInstance().setStatus(CoreService.Status.offline);
						// Sets the status to offline and makes the icon unclickable until the next
						// login.
						CoreService.getInstance().setIconClickable(false);
					}
				}, null);
	}

    /**
     * Performs exit of the application through active application class.
     */
    public void onExit()
    {
    	// Same confirmation pattern as the other actions; only yes runs the exit.
    	showConfirmationDialog(activity.getString(R.string.label_settings_general_exit_question), 
				activity.getString(R.string.button_yes), 
				activity.getString(R.string.button_no),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Exit goes through the application instance rather than only finishing
						// this activity.
						myMMXtcApplication.getInstance().exit();
					}
				}, null);
    }
	
    @Override
    public int getLayoutId() 
    {
    	return R.layout.settings_general_tabview;
    }
}
