/*
 * Shows the incoming-call settings: it registers one checkbox value that saves the use-flash
 * choice to Settings. It also gives the category heading an accessibility description that marks
 * it as a heading and adds a spoken hint.
 */
package se.dalnetro.mymmxtc.tabview;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Settings;

public class SettingsIncomingCallTabView extends BaseSettingsTabView
{
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	Settings settings = Core.getInstance().getSettings();
    	
    	// The checkbox starts from the saved flash setting, and onSave writes the new state back.
    	addSettingsValue(new SettingsCheckBoxValue(R.id.check_settings_incoming_call_use_flash,
    			settings.isUseFlash())
			{
				public void onSave(boolean newValue)
				{
					settings.setUseFlash(newValue);
				}
			});
    	
    	final TextView heading = (TextView)activity.findViewById(R.id.label_setting_category_text);
    	
    	heading.setAccessibilityDelegate(new View.AccessibilityDelegate()
    		{
    			@Override
    			public void onInitializeAccessibilityNodeInfo(View host,
    				AccessibilityNodeInfo info)
    			{
    				super.onInitializeAccessibilityNodeInfo(host, info);
    				// -1 for every row and column position with heading true marks the title as a
    				// heading without giving it a position.
    				info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(-1, -1, -1, -1, true));
    				info.setContentDescription(heading.getText() + ". " + activity.getString(R.string.heading_accessibility_text));
    			}
    		});
    }
    
    @Override
    public int getLayoutId()
    {
    	return R.layout.settings_incoming_call_tabview;
    }
}
