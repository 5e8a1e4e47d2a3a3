/*
 * Adds an optional TabView that follows the activity lifecycle. Each resume clears the tab
 * history. The tab resumes only when allowTabResume is true, and it is paused and destroyed after
 * the superclass has run.
 */
package se.dalnetro.mymmxtc.activity;

import se.dalnetro.mymmxtc.tabview.TabHistoryManager;
import se.dalnetro.mymmxtc.tabview.TabView;

public class BaseTabViewActivity extends CallBaseActivity {

    protected TabView tab;
    protected boolean allowTabResume = true;


    public TabView getTab() {
        return tab;
    }

    @Override
    protected void onResume() {
        TabHistoryManager.clear();
        super.onResume();
        if (tab != null && allowTabResume) {
            tab.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (tab != null) {
            tab.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tab != null) {
            tab.onDestroy();
        }
    }


}
