package se.dalnetro.mymmxtc.tabview;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

/**
 * Represents an application main window.
 * This handles all the tab buttons
 * and the main content
 */
public class TabView {
	
	// all the buttons on this view
	private List<TabViewButton> tabViewButtons = new ArrayList<>();
	
	// the currently active button
	private TabViewButton activeButton = null;
	
	private Activity activity = null;
	
	// content container
	private View content = null;

	// if it's a sub tab - set what's above
	private TabView parentTab = null;
	
	/**
	 * Selects which history slot save writes to.
	 */
	private boolean isSubTab = false;
	
	// if we want to save the history here (so we can restore the active tab)
	private boolean saveHistory = true;
	
	public TabView(Activity activity, View content){
		this.activity = activity;
		this.content = content;
	}
	
	public TabView(Activity activity, View content, TabView parent){
		this.activity = activity;
		this.content = content;
		parentTab = parent;
		isSubTab = true;
	}

	public void setSaveHistory(boolean saveHistory)
	{
		this.saveHistory = saveHistory;
	}
	
	// save the active button so the tabs can
	// be recreated with the same active tab
	private void save(boolean subTab)
	{
		// indexOf gives -1 when no button is active, and then nothing is saved.
		int index = tabViewButtons.indexOf(activeButton);
		if (index >= 0)
		{
			if (subTab)
				TabHistoryManager.saveSubTab(index, activeButton.getContent().getSwappedTo());
			else
				TabHistoryManager.save(index, activeButton.getContent().getSwappedTo());
		}
	}

	public void onResume()
	{
		// only the active view is resumed
		for(TabViewButton button: tabViewButtons){
			if(button.isActive()){
				button.getContent().onResume();
			}
		}
	}
	
	public void onPause()
	{
		// only the active view is paused
		for(TabViewButton button: tabViewButtons){
			if(button.isActive()){
				button.getContent().onPause();
			}
		}	
	}
	
	public void onDestroy()
	{
		// History is saved only when the service is not bound and saving is enabled.
		if (!Core.getInstance().isServiceBound() && saveHistory)
			save(isSubTab);
		
		// Every button's content is destroyed, inactive ones included.
		for(TabViewButton button: tabViewButtons)
			button.getContent().onDestroy();
	}
	
	// back press in the current active view,
	// returns true when no tab is active
	public boolean onBackPressed()
	{
		// check the active button
		// the first found is the active
		for(TabViewButton button: tabViewButtons){
			if(button.isActive()){
				return button.getContent().onBackPressed();
			}
		}	
		// default
		return true;
	}

	public void setActiveButton(TabViewButton button)
	{
		if(activeButton != null)
		{
			// deactivate pauses the previous content before the new button takes over.
			activeButton.deactivate();
		}
		activeButton = button;
	}
	
	public TabViewButton getButton(int index)
	{
		if(tabViewButtons != null)
		{
			if (tabViewButtons.size() > index)
			{
				return tabViewButtons.get(index);
			}
		}
		return null;
	}
	
	// the active TabButton
	public BaseTabView getActiveView()
	{
		return activeButton.getContent();
	}

	public Activity getActivity() {
		return activity;
	}
	
	// return the tab above this tab
	public TabView getParent()
	{
		return parentTab;
	}
	
	public View inflateView(int layoutId)
	{
		LayoutInflater inflater = (LayoutInflater)myMMXtcApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated against the content's parent so the layout params fit, but not attached;
		// setContent attaches it.
		return inflater.inflate(layoutId, (ViewGroup) content.getParent(), false);
	}
	
	// replaces the main contents
	public void setContent(View newcontent) {
		
		// move the content if it was in a different tab view
		ViewGroup oldParent = (ViewGroup) newcontent.getParent();
		if (oldParent != null)
		{
			oldParent.removeView(newcontent);
		}
		
		ViewGroup newParent = (ViewGroup) content.getParent();
		// The new content takes the old content's position and layout params in the parent.
		int index = newParent.indexOfChild(content);
		newParent.removeView(content);
		newParent.addView(newcontent, index, content.getLayoutParams());
		
		content = newcontent;
	}
	
	// used by activities to add the buttons and their content
	public TabViewButton addTabViewButton(int buttonId, int iconId,int iconResource, int iconSelectedResource, int textLabelId, BaseTabView content, boolean show)
	{
		// The tab is set before the button below can activate and create the content.
		content.setTab(this);
		
		View buttonView = activity.findViewById(buttonId);
		View iconView = iconId > 0 ? activity.findViewById(iconId) : null;
		View textLabelView = activity.findViewById(textLabelId);
		
		TabViewButton tabButton = new TabViewButton(this,buttonView,iconView, iconResource, iconSelectedResource, textLabelView, content);
		
		// activate this button if requested
		if(show){
			// The click happens before the button is added to the list, so an indexOf on it during
			// this click finds nothing.
			tabButton.onClickEvent();
		}
		
		tabViewButtons.add(tabButton);
		return tabButton;
	}
}
