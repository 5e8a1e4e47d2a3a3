/*
 * Binds one tab button, its optional icon and its label to a content view, and switches the shared
 * TabView to that content when tapped. onClickEvent shows the selected look, has the TabView
 * deactivate the previous button, then either inflates the content's layout on first use or reuses
 * its view. It swaps that view into the content area and calls onCreate the first time, onResume
 * afterwards. The history and messages icons switch to notification variants while missed calls or
 * unread messages exist.
 */
package se.dalnetro.mymmxtc.tabview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.BaseTabViewActivity;
import se.dalnetro.mymmxtc.base.Core;

/**
 * Represents a button on the main window
 *  it has an icon (possibly null) and a (text) label
 */
public class TabViewButton {

    private TabView tabView = null;
    private BaseTabView content = null;
    private boolean isActive = false;
    private ImageView button;
    private ImageView icon;
    private TextView text;
    private int iconResource;
    private int iconSelectedResource;


    public TabViewButton(TabView view, View buttonView, View iconView, int iconResource, int iconSelectedResource, View labelView, BaseTabView swapView){

        tabView = view;
        content = swapView;

        button = (ImageView)buttonView;
        icon = (ImageView)iconView;
        this.iconResource = iconResource;
        this.iconSelectedResource = iconSelectedResource;
        text = (TextView)labelView;

        // The owning activity must be a BaseTabViewActivity, or this cast throws a
        // ClassCastException.
        swapView.setActivity((BaseTabViewActivity)tabView.getActivity());

        // create listener for this button
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEvent();
            }
        });
    }

    public BaseTabView getContent() {
        return content;
    }

    public boolean isActive(){
        return isActive;
    }

    /**
     * Called through TabView.setActiveButton when another button is activated. It pauses this
     * content and restores the unselected look.
     */
    public void deactivate(){
        isActive = false;
        // pause the active tab
        content.onPause();

        button.setImageResource(R.drawable.tab_button_background);
        if(icon != null)
        {
            // The notification check runs only when the button changes state, so a badge appears
            // or clears at those moments or through updateIcon.
            if ((iconResource == R.drawable.ico_history) && Core.getInstance().haveMissedCalls())
                icon.setImageResource(R.drawable.ico_history_notification);
            else if ((iconResource == R.drawable.ico_messages) && Core.getInstance().haveUnreadMessages())
                icon.setImageResource(R.drawable.ico_messages_notification);
            else
                icon.setImageResource(iconResource);
        }
        text.setTextColor(tabView.getActivity().getResources().getColor(R.color.tab_text_color));
    }

    public void onClickEvent(){
        // Tapping an already active button does nothing, so its content is not created or resumed
        // a second time.
        if(!isActive)
        {
            button.setImageResource(R.drawable.tab_button_selected);
            if(icon != null)
            {
                if ((iconSelectedResource == R.drawable.ico_history_selected) && Core.getInstance().haveMissedCalls())
                    icon.setImageResource(R.drawable.ico_history_notification_selected);
                else if ((iconSelectedResource == R.drawable.ico_messages_selected) && Core.getInstance().haveUnreadMessages())
                    icon.setImageResource(R.drawable.ico_messages_notification_selected);
                else
                    icon.setImageResource(iconSelectedResource);
            }
            text.setTextColor(tabView.getActivity().getResources().getColor(R.color.tab_text_color_selected));

            // deactivate the current active button
            tabView.setActiveButton(this);

            // activate the new active
            isActive = true;

            // check if the content were
            // created already
            View view = content.getView();
            // A view that already exists means this content was shown before, so it is resumed
            // below rather than created again.
            boolean created = view != null;
            if(!created)
            {
                view = tabView.inflateView(content.getLayoutId());
                content.setView(view);
            }

            // The view is placed in the activity before focus and onCreate, so onCreate can look
            // up its child views through the activity.
            tabView.setContent(view);

            content.focus();

            if(created)
            {
                content.onResume();
            }
            else
            {
                content.onCreate();
            }
        }
    }

    /**
     * Sets the icon directly. The next activate or deactivate replaces it with the state-based
     * icon.
     */
    public void updateIcon(int iconId)
    {
        if (icon != null)
            icon.setImageResource(iconId);
    }
}
