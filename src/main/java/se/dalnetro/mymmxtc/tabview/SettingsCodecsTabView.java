/*
 * Lets the user choose which video, audio and text codecs are enabled, and holds each choice as a
 * pending settings value until it is saved. onCreate wraps the saved codec lists from Settings in
 * three values whose onSave writes each list back. It hides the buttons for media types that have
 * no codecs or are not available, and wires every button to open a checkbox dialog. A pick in the
 * dialog stores the new list and calls postModifyValue. save runs the base save first, and only
 * then asks Core to apply the codec settings.
 */
package se.dalnetro.mymmxtc.tabview;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.CodecSettingItem;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.ui.DialogCodecListCallback;
import se.dalnetro.mymmxtc.ui.DialogList;

public class SettingsCodecsTabView extends BaseSettingsTabView
{
	/**
	 * One pending value per media type, in the same order as the three containers and buttons set
	 * up below.
	 */
	BaseSettingsTabView.SettingsCodecsValue video;
	BaseSettingsTabView.SettingsCodecsValue audio;
	BaseSettingsTabView.SettingsCodecsValue text;
	
    @Override
    public void onCreate()
    {
    	super.onCreate();

    	Core c = Core.getInstance();
    	final Settings settings = c.getSettings();

    	// Each anonymous subclass only decides which Settings setter receives the list on save;
    	// the starting list is the one saved before.
    	video = new BaseSettingsTabView.SettingsCodecsValue(settings.getSavedVideoCodecs())
		{
			public void onSave(List<CodecSettingItem> newValue)
			{
				settings.setSavedVideoCodecs(newValue);
			}
		};
    	addSettingsValue(video);

    	audio = new BaseSettingsTabView.SettingsCodecsValue(settings.getSavedAudioCodecs())
		{
			public void onSave(List<CodecSettingItem> newValue)
			{
				settings.setSavedAudioCodecs(newValue);
			}
		};
    	addSettingsValue(audio);

    	text = new BaseSettingsTabView.SettingsCodecsValue(settings.getSavedTextCodecs())
		{
			public void onSave(List<CodecSettingItem> newValue)
			{
				settings.setSavedTextCodecs(newValue);
			}
		};
    	addSettingsValue(text);

    	// INVISIBLE rather than GONE keeps the container's space in the layout. The button inside
    	// is still wired below, even when its container is hidden.
    	if (c.getVideoCodecs().size() == 0 || !Core.getInstance().isVideoAvailable())
    		setViewVisibility(R.id.btn_settings_codecs_video_container, View.INVISIBLE);
    	if (c.getAudioCodecs().size() == 0 || !Core.getInstance().isAudioAvailable())
    		setViewVisibility(R.id.btn_settings_codecs_audio_container, View.INVISIBLE);
    	if (c.getTextCodecs().size() == 0 || !Core.getInstance().isTextAvailable())
    		setViewVisibility(R.id.btn_settings_codecs_text_container, View.INVISIBLE);
    	
    	setupCodecButton(getView().getContext().getString(R.string.label_choose_video_codecs), R.id.btn_settings_codecs_video, c.getVideoCodecs(), video);
    	setupCodecButton(getView().getContext().getString(R.string.label_choose_audio_codecs), R.id.btn_settings_codecs_audio, c.getAudioCodecs(), audio);
    	setupCodecButton(getView().getContext().getString(R.string.label_choose_text_codecs), R.id.btn_settings_codecs_text, c.getTextCodecs(), text);
    	
    	final TextView heading = (TextView)activity.findViewById(R.id.label_setting_category_text);
    	
    	heading.setAccessibilityDelegate(new View.AccessibilityDelegate()
    		{
    			@Override
    			public void onInitializeAccessibilityNodeInfo(View host,
    				AccessibilityNodeInfo info)
    			{
    				super.onInitializeAccessibilityNodeInfo(host, info);
    				// CollectionItemInfo.obtain takes row index, row span, column index, column
    				// span and a heading flag, so -1 for every position with true marks this text
    				// as a heading.
    				info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(-1, -1, -1, -1, true));
    				info.setContentDescription(heading.getText() + ". " + activity.getString(R.string.heading_accessibility_text));
    			}
    		});
    }
    
    @Override
    public void save()
    {
    	super.save();
    	
    	// Runs after super.save() so that Core applies the codec lists as the base class leaves
    	// them.
    	Core.getInstance().applyCodecSettings();
    }
    
    /**
     * The content description adds a hint that the button opens a new window.
     * settingsValue.getValue() is read on each click rather than once here, so the dialog starts
     * from the value held at that moment.
     */
    public void setupCodecButton(final String label, int resId, final List<String> listToPresent, final BaseSettingsTabView.SettingsCodecsValue settingsValue)
    {
    	((Button)activity.findViewById(resId)).setContentDescription(label + ". " + activity.getString(R.string.open_in_new_window_accessibility_text));
    	activity.findViewById(resId).setOnClickListener(new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				openCodecPicker(label, listToPresent, settingsValue.getValue(), new DialogCodecListCallback()
    					{
    						public void selected(List<CodecSettingItem> codecs)
    						{
								// Stores the picked list as the pending value, tells the base
								// class that a value changed, then closes the dialog.
								settingsValue.setNewValue(codecs);
    		    				postModifyValue();
    							hideDialog();
    						}
    					});
    			}
    		});
    }
    
    /**
     * Only names in listToPresent that also have a matching item in currentValues get a row,
     * checked as that item is. A name with no match is skipped, so the dialog can show fewer rows
     * than the count passed to init.
     */
    public void openCodecPicker(String title, List<String> listToPresent, List<CodecSettingItem> currentValues, DialogCodecListCallback callback)
    {
    	DialogList dialog = new DialogList(activity);
    	dialog.setTitle(title);
		dialog.setCallback(callback);
		dialog.setVisibility(View.VISIBLE);
		dialog.init(false, listToPresent.size());
		for (int i = 0; i < listToPresent.size(); i++)
		{
			CodecSettingItem item = getCodecItemWithName(currentValues, listToPresent.get(i));
			if (item != null)
				dialog.add(new CheckboxAction(listToPresent.get(i), item.isChecked()));
		}
		dialog.invalidate();
		dialog.show();
    }
    
    /**
     * Autoboxes index and compares by equals; an empty list gives false.
     */
    public boolean isSelected(int index, List<Integer> list)
    {
    	for (Integer i : list)
    	{
    		if (i.equals(index))
    			return true;
    	}
    	return false;
    }
    
    /**
     * Linear search for an exact name match; returns the first match, or null when no item has
     * that name.
     */
    private CodecSettingItem getCodecItemWithName(List<CodecSettingItem> items, String name)
    {
    	for (CodecSettingItem item : items)
    	{
    		if (item.getName().equals(name))
    			return item;
    	}
    	return null;
    }

    @Override
    public int getLayoutId()
    {
    	return R.layout.settings_codecs_tabview;
    }
}
