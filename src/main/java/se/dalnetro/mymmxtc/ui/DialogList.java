/*
 * Shows a dialog holding a list of radio buttons or check boxes and reports the result when the
 * select button is pressed. Callers call init() to build the buttons, add() to attach Actions, set
 * one callback, then call show(). A DialogListCallback gets the indices of the chosen items; a
 * DialogCodecListCallback gets each visible check box's text and checked state. Either dialog
 * button dismisses the dialog and clears the field, so after that the instance cannot be shown
 * again.
 */
package se.dalnetro.mymmxtc.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.Action;
import se.dalnetro.mymmxtc.base.ActionManager;
import se.dalnetro.mymmxtc.base.CodecSettingItem;

public class DialogList extends LinearLayout {

    /**
     * Receives every created button as a slot and every added Action; init() clears both.
     */
    ActionManager actions = new ActionManager();
    /**
     * Buttons in creation order; positions in this list are the indices reported to
     * DialogListCallback.
     */
    List<View> items = new ArrayList<View>();
    Context context;
    /**
     * Holds the check boxes as well as the radio buttons, because init() adds every button to it.
     */
    RadioGroup radioGroup = null;
    DialogListCallback callback;
    DialogCodecListCallback codecListCallback;
    /**
     * Set to null after select or cancel, which makes later show() calls do nothing.
     */
    Dialog dialog = null;
    boolean isUsingRaidoButtons;

    public DialogList(Context context) {
        super(context);
        this.context = context;
        dialog = new Dialog(context, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.ui_dialoglist);
    }

    public DialogList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        dialog = new Dialog(context, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.ui_dialoglist);
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();

        if (isInEditMode()) {
            return;
        }

        radioGroup = (RadioGroup)dialog.findViewById(R.id.dialoglist_radiogroup);
    }

    /**
     * In radio mode the scan stops at the first checked button, so the result holds at most one
     * index. In check box mode hidden boxes are skipped, but the indices remain positions in
     * items: boxes 0 to 3, with box 1 hidden and boxes 1 and 2 checked, give [2].
     */
    private List<Integer> getSelectedIndices() {
        List<Integer> selectedIndices = new ArrayList<Integer>();
        boolean foundSelectedItem = false;

        if (isUsingRaidoButtons) {
            int i = 0;
            while (i < items.size() && !foundSelectedItem) {
                RadioButton item = (RadioButton) items.get(i);
                if (item.isChecked()) {
                    foundSelectedItem = true;
                    selectedIndices.add(i);
                }
                ++i;
            }
        }
        else {
            for (int i = 0; i < items.size(); ++i) {
                CheckBox item = (CheckBox) items.get(i);
                if (item.getVisibility() == View.VISIBLE) {
                    if (item.isChecked()) {
                        selectedIndices.add(i);
                    }
                }
            }
        }
        return selectedIndices;
    }

    /**
     * Casts every item to CheckBox, so init() must have been called with check boxes.
     */
    private List<CodecSettingItem> getCodecItems() {
        List<CodecSettingItem> codecItems = new ArrayList<CodecSettingItem>();

        for (int i = 0; i < items.size(); ++i) {
            CheckBox item = (CheckBox) items.get(i);
            if (item.getVisibility() == View.VISIBLE) {
                codecItems.add(new CodecSettingItem(item.getText().toString(), item.isChecked()));
            }
        }
        return codecItems;
    }

    public List<View> getItems() {
        return items;
    }

    public void setCallback(DialogListCallback callback) {
        this.callback = callback;
    }

    public void setCallback(DialogCodecListCallback callback) {
        this.codecListCallback = callback;
    }

    public void setTitle(String title) {
        ((TextView)dialog.findViewById(R.id.label_dialog_list_title)).setText(title);
    }

    /**
     * Discards the earlier buttons and actions and builds nbrItems new buttons; with zero the list
     * stays empty. If the layout has no radio group, no buttons are built.
     */
    public void init(boolean usingRaidoButtons, int nbrItems) {
        isUsingRaidoButtons = usingRaidoButtons;
        actions.clear();
        items.clear();
        // Looked up again here, so a list built from code without XML inflation still finds the
        // group.
        radioGroup = (RadioGroup)dialog.findViewById(R.id.dialoglist_radiogroup);
        if (radioGroup != null) {
            radioGroup.removeAllViews();

            for (int i = 0; i < nbrItems; ++i) {
                CompoundButton item;

                if (usingRaidoButtons) {
                    item = new RadioButton(context);
                }
                else {
                    item = new CheckBox(context);
                }
                actions.addSlot(item);
                items.add(item);
                radioGroup.addView(item);
            }
        }
    }

    /**
     * Call this after init(), because init() clears all actions.
     */
    public void add(Action action) {
        actions.addAction(action);
    }

    /**
     * Wires the buttons on each call; does nothing once the dialog has been closed.
     */
    public void show() {
        if (dialog != null) {
            dialog.findViewById(R.id.btn_dialoglist_select).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The index callback takes priority. The codec callback is used only when no
                    // index callback is set, and with neither set the dialog simply closes.
                    if (callback != null) {
                        callback.selected(getSelectedIndices());
                    }
                    else if (codecListCallback != null) {
                        codecListCallback.selected(getCodecItems());
                    }
                    if (dialog != null) {
                        dialog.hide();
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });

            dialog.findViewById(R.id.btn_dialoglist_cancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.hide();
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });

            final TextView heading = (TextView)dialog.findViewById(R.id.label_dialog_list_title);
            heading.setAccessibilityDelegate(new View.AccessibilityDelegate() {

                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);

                    // Marks the title node as a heading for screen readers.
                    info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(-1, -1, -1, -1, true));

                    info.setContentDescription(heading.getText() + ". " + dialog.getContext().getString(R.string.heading_accessibility_text));
                }

            });

            dialog.show();
        }
    }

}
