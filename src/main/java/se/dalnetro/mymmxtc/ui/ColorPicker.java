/*
 * Shows a dialog of sixteen color swatches and reports the chosen color through a
 * ColorPickerCallback. Callers set the colors, the matching accessibility texts, the callback and
 * optionally the current color, then call show(). show() fills the swatches in order, outlines any
 * swatch equal to the current color and wires the select and cancel buttons. Clicking a swatch
 * only updates the preview, the border and the spoken label; the callback fires only from the
 * select button. The swatch list, the selected color and the selected text are shared between
 * show() and the click listeners.
 */
package se.dalnetro.mymmxtc.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmxtc.R;

public class ColorPicker extends LinearLayout {

    /**
     * Remembers which swatch view got which color, so borders can be reset and the current color
     * can be matched back to its swatch.
     */
    private class ColorButton {
        public int resourceId;
        public int color;
        public ColorButton(int id, int clr) {
            resourceId = id;
            color = clr;
        }
    }

    /**
     * Caller inputs; show() reads colors and accessibilityTexts by index, so both must be set
     * before it, with text i describing color i.
     */
    private ColorPickerCallback callback = null;
    private List<Integer> colors = null;
    private List<String> accessibilityTexts = null;

    /**
     * Index of the next entry of colors to hand out; show() resets it to 0, and each setupColor
     * call advances it by one while entries remain.
     */
    private int nextColor = 0;
    /**
     * Stays 0 until setSelectedColor is called or a swatch is clicked.
     */
    private int selectedColor = 0;
    private List<ColorButton> colorButtonList = new ArrayList<ColorButton>();

    /**
     * Spoken name of the selected swatch; null until a swatch matches or is clicked, and while it
     * is null the selected-color label keeps its old description.
     */
    private String selectedAccessibilityText = null;
    /**
     * Created in both constructors with the picker layout; every child view is looked up inside
     * this dialog, not inside this LinearLayout.
     */
    private Dialog dialog;

    public ColorPicker(Context context) {
        super(context);
        dialog = new Dialog(context, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.ui_colorpicker);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        dialog = new Dialog(context, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.ui_colorpicker);
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();

        if (isInEditMode()) {
            // If we're in edit mode we don't attach any listeners because we
            // don't have the callback, etc so we just return
            return;
        }

        // click listeners
        View view = dialog.findViewById(R.id.btn_colorpicker_select);
        // Temporary listener for the select button; show() replaces it with one that also
        // dismisses the dialog.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callback.colorSelected(selectedColor);
                dialog.hide();
            }
        });
    }

    /**
     * Binds the swatch with the given view id to the next color. The text is read before
     * getColor() advances nextColor, so both come from the same index: on the third call nextColor
     * is 2, giving text 2 and color 2, and afterwards nextColor is 3.
     */
    private void setupColor(int resource) {
        final String accessibilityText = getAccessibilityText();
        final int color = getColor();
        final View v = dialog.findViewById(resource);
        colorButtonList.add(new ColorButton(resource, color));
        v.setBackgroundColor(color);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                setSelectedColor(color);
                // Clearing every border before setting one leaves a single swatch outlined; the
                // border is drawn on the swatch's parent view, not on the swatch.
                clearSelectedBackground();
                setSelectedBackground((View)v.getParent());
                selectedAccessibilityText = accessibilityText;
                setSelectedColorAccessibilityText();
                invalidate();
            }
        });
        v.setContentDescription(accessibilityText);
    }

    private void setSelectedBackground(View parent) {
        parent.setBackgroundResource(R.drawable.transparent_button_with_border_selected);
    }

    /**
     * Resets the border on the parent of every swatch recorded since the last show().
     */
    private void clearSelectedBackground() {
        for (ColorButton item : colorButtonList) {
            View parent = (View)dialog.findViewById(item.resourceId).getParent();

            parent.setBackgroundResource(R.drawable.transparent_button_with_border);
        }
    }

    /**
     * Returns the next supplied color and advances the index. Once the list is used up it returns
     * white without advancing, so all remaining swatches show white.
     */
    private int getColor() {
        int result = Color.rgb(255, 255, 255);
        if ( nextColor < colors.size()) {
            result = colors.get(nextColor);
            ++nextColor;
        }
        return result;
    }

    private String getAccessibilityText() {
        return accessibilityTexts.get(nextColor);
    }

    /**
     * Stores the color and paints the preview swatch. Called before show(), it preselects a color,
     * and show() then outlines the matching swatch.
     */
    public void setSelectedColor(int color) {
        selectedColor = color;
        View pickedColor = dialog.findViewById(R.id.colorpicker_selected);
        pickedColor.setBackgroundColor(color);
    }

    /**
     * Outlines each swatch whose color equals selectedColor and takes its text from
     * accessibilityTexts at the same list position. With duplicate colors every match is outlined,
     * and the text of the last match is kept.
     */
    private void setSelectedColorButton() {
        int i = 0;
        for (ColorButton item : colorButtonList) {
            if ( item.color == selectedColor ) {
                View parent = (View)dialog.findViewById(item.resourceId).getParent();

                parent.setBackgroundResource(R.drawable.transparent_button_with_border_selected);
                selectedAccessibilityText = accessibilityTexts.get(i);
            }
            ++i;
        }
    }

    public void setCallback(ColorPickerCallback callback) {
        this.callback = callback;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setAccessibilityTexts(List<String> accessibilityTexts) {
        this.accessibilityTexts = accessibilityTexts;
    }

    public void setTitle(String title) {
        ((TextView)dialog.findViewById(R.id.label_color_picker_title)).setText(title);
    }

    /**
     * Rebuilds the swatches on every call. nextColor and the button list are reset so a second
     * call does not append duplicates; then the sixteen swatches are filled in id order and the
     * preselected color is applied.
     */
    public void show() {
        nextColor = 0;
        colorButtonList.clear();
        setupColor(R.id.colorpicker_color_0);
        setupColor(R.id.colorpicker_color_1);
        setupColor(R.id.colorpicker_color_2);
        setupColor(R.id.colorpicker_color_3);
        setupColor(R.id.colorpicker_color_4);
        setupColor(R.id.colorpicker_color_5);
        setupColor(R.id.colorpicker_color_6);
        setupColor(R.id.colorpicker_color_7);
        setupColor(R.id.colorpicker_color_8);
        setupColor(R.id.colorpicker_color_9);
        setupColor(R.id.colorpicker_color_10);
        setupColor(R.id.colorpicker_color_11);
        setupColor(R.id.colorpicker_color_12);
        setupColor(R.id.colorpicker_color_13);
        setupColor(R.id.colorpicker_color_14);
        setupColor(R.id.colorpicker_color_15);
        // Removes borders left from an earlier showing before the current color is outlined.
        clearSelectedBackground();
        setSelectedColorButton();

        // click listeners
        dialog.findViewById(R.id.btn_colorpicker_select).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callback.colorSelected(selectedColor);

                // The dialog field is not cleared here, so the picker can be shown again.
                if (dialog != null) {
                    dialog.hide();
                    dialog.dismiss();
                }
            }
        });
        dialog.findViewById(R.id.btn_colorpicker_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.hide();
                    dialog.dismiss();
                }
            }
        });
        // Applies any text found by setSelectedColorButton() to the selected-color label.
        setSelectedColorAccessibilityText();

        final TextView heading = (TextView)dialog.findViewById(R.id.label_color_picker_title);
        heading.setAccessibilityDelegate(new View.AccessibilityDelegate() {

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                // Marks the node as a heading; the -1 values give it no row or column position.
                info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(-1, -1, -1, -1, true));

                // Spoken as the title followed by the shared heading hint string.
                info.setContentDescription(heading.getText() + ". " + dialog.getContext().getString(R.string.heading_accessibility_text));
            }

        });

        final TextView selectedColorLabel = (TextView)dialog.findViewById(R.id.label_colorpicker_selected_color);
        selectedColorLabel.setAccessibilityDelegate(new View.AccessibilityDelegate() {

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(-1, -1, -1, -1, true));

                // Built each time the node is initialized, so it uses the latest
                // selectedAccessibilityText.
                info.setContentDescription(
                        selectedColorLabel.getText() + " " + selectedAccessibilityText + ". " +
                                dialog.getContext().getString(R.string.heading_accessibility_text));
            }

        });
        final TextView chooseColorLabel = (TextView)dialog.findViewById(R.id.label_colorpicker_choose_color);
        chooseColorLabel.setAccessibilityDelegate(new View.AccessibilityDelegate() {

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(-1, -1, -1, -1, true));

                info.setContentDescription(chooseColorLabel.getText() + ". " + dialog.getContext().getString(R.string.heading_accessibility_text));
            }

        });

        dialog.show();
    }

    /**
     * Writes the spoken selected-color label; it does nothing while no swatch has been selected or
     * matched.
     */
    private void setSelectedColorAccessibilityText() {
        TextView selectedColorText = (TextView) dialog.findViewById(R.id.label_colorpicker_selected_color);
        if (selectedColorText != null && selectedAccessibilityText != null) {
            selectedColorText.setContentDescription(
                    dialog.getContext().getString(R.string.label_settings_text_selected_color) + " " +
                    selectedAccessibilityText);
        }
    }
}
