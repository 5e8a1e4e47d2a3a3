/*
 * Shows the list of settings categories and opens the one the user picks. Whether the layout has
 * the settings_list_subtab container decides the mode: if it is there (tablet), category views
 * open in an embedded subTab next to the list and selectedIndex marks the highlighted row; if not
 * (phone), a click swaps the whole tab to the category view. On tablet, currentView is shared by
 * updateListView, the click handler and tabletSwapTo. Before switching categories, the click
 * handler asks whether to save if that view has unsaved changes.
 */
package se.dalnetro.mymmxtc.tabview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ListBaseAdapter;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.base.Settings.SettingsCategory;

public class SettingsListTabView extends BaseTabView {

    /**
     * Index of the highlighted row, compared in getListItemView; -1 matches no row, so nothing is
     * highlighted until tablet mode sets it to 0 or a row is clicked.
     */
    int selectedIndex = -1;
    /**
     * Category view currently shown in the tablet sub-tab; stays unset in phone mode, so the
     * unsaved-changes check never runs there.
     */
    BaseTabView currentView;

    @Override
    public void onCreate() {
        super.onCreate();

        Core core = Core.getInstance();

        // Categories are built only when Settings has none yet, so creating this view again keeps
        // the existing list.
        if (core.getSettings().getCategories().size() == 0) {
            core.getSettings().setupCategories("");
        }
        updateListView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On a tablet updateListView sets currentView again to the category it shows, so the
        // click handler can ask about its unsaved changes.
        currentView = null;
        updateListView();
    }

    public void updateListView() {
        // The sub-tab container exists only in the tablet layout, so its presence selects tablet
        // behaviour.
        if (activity.findViewById(R.id.settings_list_subtab) != null) {
            // Resets the highlight to the first row, matching the view placed in the sub-tab
            // below.
            selectedIndex = 0;
            activity.findViewById(R.id.settings_list_subtab).setVisibility(View.VISIBLE);
            // The first time, the sub-tab is created in the display container and the general
            // settings view is shown; after that, the view for the category at index 0 is fetched
            // from Settings instead.
            if (subTab == null) {
                subTab = new TabView(activity, activity.findViewById(R.id.settings_list_item_display), tab);
                BaseTabView settingsTabView = new SettingsGeneralTabView();
                swapTo(subTab, settingsTabView);
                settingsTabView.setTab(tab);
                currentView = settingsTabView;

            }
            else {
                Settings settings = Core.getInstance().getSettings();

                BaseTabView settingsTabView = settings.getTabView(settings.getCategories().get(0).getId());
                swapTo(subTab, settingsTabView);
                settingsTabView.setTab(tab);
                currentView = settingsTabView;
            }
        }

        // A new adapter is built on each call, so the rows reread the current category list and
        // selection.
        ListView listView = ((ListView)activity.findViewById(R.id.list_settings_list));
        if (listView != null) {

            if (activity != null && Core.getInstance().getSettings() != null) {
                ListBaseAdapter adapter = new SettingsListAdapter(activity, R.layout.settings_list_item, Core.getInstance().getSettings().getCategories());
                listView.setAdapter(adapter);
            }

        }
    }

    /**
     * Rebuilds the list, which on tablet also puts the first category back in the sub-tab.
     */
    public void onCallAborted() {
        updateListView();
    }

    /**
     * Fills one row from its category and sets its highlight and click handling; the same view is
     * returned.
     */
    public View getListItemView(int index, final SettingsCategory category, View view) {

        ((TextView)view.findViewById(R.id.label_category_text)).setText(category.getName());
        // A negative image id means the category has no icon; INVISIBLE hides it but keeps its
        // space, so labels stay aligned.
        if (category.getImageId() >= 0) {
            ((ImageView)view.findViewById(R.id.image_settings_category_icon)).setImageResource(category.getImageId());
        }
        else {
            view.findViewById(R.id.image_settings_category_icon).setVisibility(View.INVISIBLE);
        }

        if (index == selectedIndex) {
            view.setBackgroundResource(R.drawable.list_item_selected_background);
        }
        else {
            view.setBackgroundResource(R.drawable.list_item_background);
        }

        // Final copy of the index so the click and dialog listeners can capture it.
        final int position = index;
        // open category view
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Categories that handle input themselves get the click, and no category view is
                // opened.
                if (category.isHandelingInput()) {
                    category.onClick(SettingsListTabView.this);
                }
                else {
                    Settings settings = Core.getInstance().getSettings();
                    // Tablet mode switches the sub-tab in place; phone mode replaces the whole tab
                    // with the category's view.
                    if (activity.findViewById(R.id.settings_list_subtab) != null) {
                        // tablet view

                        // check if changes has been done
                        if (currentView != null && currentView instanceof BaseSettingsTabView) {
                            final BaseSettingsTabView settingsTab = (BaseSettingsTabView)currentView;
                            // With unsaved changes, both dialog buttons still switch categories,
                            // and Yes saves first; cancelling the dialog keeps the current view
                            // and highlight.
                            if (settingsTab.settingsChanged()) {
                                // ask to save
                                AlertDialog quest = new AlertDialog.Builder(activity)
                                .setMessage(activity.getString(R.string.label_settings_message_unsaved_settings_question))
                                .setCancelable(true)
                                .setPositiveButton(activity.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        settingsTab.save();

                                        selectedIndex = position;
                                        tabletSwapTo(category);
                                    }
                                }).setNegativeButton(activity.getString(R.string.button_no), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        selectedIndex = position;
                                        tabletSwapTo(category);
                                    }
                                }).create();


                                quest.show();
                                // Returns so the switch happens only from a dialog button, not
                                // straight away.
                                return;
                            }
                        }

                        // No pending changes, so the switch happens at once.
                        selectedIndex = position;
                        tabletSwapTo(category);
                    }
                    else {
                        // phone view
                        swapTo(settings.getTabView(category.getId()));
                    }
                }
            }
        });

        return view;
    }

    /**
     * Shows a category in the tablet sub-tab; subTab must already exist, which updateListView
     * ensures in tablet mode. invalidateViews redraws the rows so the highlight moves to the new
     * selectedIndex.
     */
    public void tabletSwapTo(SettingsCategory category) {
        currentView = Core.getInstance().getSettings().getTabView(category.getId());
        swapTo(subTab, currentView);
        currentView.setTab(tab);
        ListView listView = ((ListView)activity.findViewById(R.id.list_settings_list));
        if (listView != null) {
            listView.invalidateViews();
        }
    }

    /**
     * Hands row drawing to getListItemView; the category for a position is looked up again in
     * Settings rather than in the items passed in.
     */
    public class SettingsListAdapter extends ListBaseAdapter
    {
        public SettingsListAdapter(Context context, int viewId, List<SettingsCategory> items)
        {
            super(context, viewId, items);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent)
        {
            if (convertView != null) {
                return getListItemView(position, Core.getInstance().getSettings().getCategories().get(position), convertView);
            }

            return convertView;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.settings_list_tabview;
    }

}
