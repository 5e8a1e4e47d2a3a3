/*
 * Builds the text-appearance settings tab. Six setting values start from the stored sent and
 * received text color, background color and font size, and each one writes back to the shared
 * Settings object through its own onSave override. onCreate registers these values with the base
 * class, then wires four color buttons and two choice buttons to them. Tapping a color button
 * opens a ColorPicker whose callback stores the picked color, repaints the swatch, updates the
 * spoken description, calls postModifyValue and closes the dialog. Accessibility texts are paired
 * with colors by position, so entry i of one list describes entry i of the other.
 */
package se.dalnetro.mymmxtc.tabview;

import android.graphics.Color;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.ui.ColorPicker;
import se.dalnetro.mymmxtc.ui.ColorPickerCallback;

public class SettingsTextTabView extends BaseSettingsTabView
{

    /**
     * These values are only assigned in onCreate, and the click handlers read them later, so
     * onCreate must run before any button here is used.
     */
    SettingsUnkownValue<Integer> sentTextColor;
    SettingsUnkownValue<Integer> receivedTextColor;
    SettingsUnkownValue<Integer> sentBackgroundColor;
    SettingsUnkownValue<Integer> receivedBackgroundColor;
    SettingsUnkownValue<Integer> sentFontSize;
    SettingsUnkownValue<Integer> receivedFontSize;

    @Override
    public void onCreate() {
        super.onCreate();

        final Settings settings = Core.getInstance().getSettings();

        // Each onSave turns a null value into a default before assigning to a primitive int: white
        // for text colors, black for backgrounds, 0 for sizes. Without this, unboxing a null
        // Integer would throw.
        sentTextColor = new SettingsUnkownValue<Integer>(settings.getSentTextColor())
        {

            @Override
            public void onSave(Integer value)
            {
                int color = (value == null) ? Color.WHITE : value;
                settings.setSentTextColor(color);
            }
        };

        receivedTextColor = new SettingsUnkownValue<Integer>(settings.getReceivedTextColor())
        {

            @Override
            public void onSave(Integer value)
            {
                int color = (value == null) ? Color.WHITE : value;
                settings.setReceivedTextColor(color);
            }
        };

        sentBackgroundColor = new SettingsUnkownValue<Integer>(settings.getSentBackgroundColor())
        {

            @Override
            public void onSave(Integer value)
            {
                int color = (value == null) ? Color.BLACK : value;
                settings.setSentBackgroundColor(color);
            }
        };

        receivedBackgroundColor = new SettingsUnkownValue<Integer>(settings.getReceivedBackgroundColor())
        {

            @Override
            public void onSave(Integer value)
            {
                int color = (value == null) ? Color.BLACK : value;
                settings.setReceivedBackgroundColor(color);
            }
        };

        sentFontSize = new SettingsUnkownValue<Integer>(settings.getSentTextSize())
        {

            @Override
            public void onSave(Integer value)
            {
                int size = (value == null) ? 0 : value;
                settings.setSentTextSize(size);
            }
        };

        receivedFontSize = new SettingsUnkownValue<Integer>(settings.getReceivedTextSize())
        {

            @Override
            public void onSave(Integer value)
            {
                int size = (value == null) ? 0 : value;
                settings.setReceivedTextSize(size);
            }
        };

        // All six values are handed to the base class before any button below is wired, so every
        // value a button can change is already registered.
        addSettingsValue(sentTextColor);
        addSettingsValue(receivedTextColor);
        addSettingsValue(sentBackgroundColor);
        addSettingsValue(receivedBackgroundColor);
        addSettingsValue(sentFontSize);
        addSettingsValue(receivedFontSize);

        // The empty listeners make the color picker and choice list overlays clickable, so taps on
        // them are consumed instead of reaching the views underneath.
        activity.findViewById(R.id.settings_colorpicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to do here
            }
        });

        activity.findViewById(R.id.settings_choice_dialog_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to do here
            }
        });

        // The order of these four labels sets the positions offered by both size buttons: small,
        // medium, large, extra large.
        List<String> fontSizes = new ArrayList<String>();
        fontSizes.add(activity.getString(R.string.button_settings_text_size_small));
        fontSizes.add(activity.getString(R.string.button_settings_text_size_medium));
        fontSizes.add(activity.getString(R.string.button_settings_text_size_large));
        fontSizes.add(activity.getString(R.string.button_settings_text_size_extra_large));

        // Text buttons and background buttons use separate color lists. Each list is read
        // alongside a sixteen-entry text list by position, so a color at index i is spoken with
        // text i.
        List<Integer> backgroundColors = settings.getBackgroundColors();
        List<Integer> textColors = settings.getTextColors();

        // The label passed here is also the picker title, because the click handler reads it back
        // from the row's label view.
        addColorPickerButton(R.id.btn_settings_text_sent_color, activity.getString(R.string.button_settings_text_sent_text_color), textColors, getTextColorAccessibilityTexts(), sentTextColor);
        addColorPickerButton(R.id.btn_settings_text_received_color, activity.getString(R.string.button_settings_text_received_text_color), textColors, getTextColorAccessibilityTexts(), receivedTextColor);
        addColorPickerButton(R.id.btn_settings_text_sent_backgroundcolor, activity.getString(R.string.button_settings_text_sent_background_color), backgroundColors, getTextBackgroundColorAccessibilityTexts(), sentBackgroundColor);
        addColorPickerButton(R.id.btn_settings_text_received_backgroundcolor, activity.getString(R.string.button_settings_text_received_background_color), backgroundColors, getTextBackgroundColorAccessibilityTexts(), receivedBackgroundColor);
        addChoiceButton(R.id.btn_settings_text_sent_size, activity.getString(R.string.button_settings_text_sent_text_size), activity.getString(R.string.button_settings_text_sent_text_size), fontSizes, sentFontSize);
        addChoiceButton(R.id.btn_settings_text_received_size, activity.getString(R.string.button_settings_text_received_text_size), activity.getString(R.string.button_settings_text_received_text_size), fontSizes, receivedFontSize);

        // On a phone with video available, both background color rows are hidden, but their values
        // stay registered above.
        if (!Core.getInstance().isTablet() && Core.getInstance().isVideoAvailable()) {
            setViewVisibility(R.id.btn_settings_text_sent_backgroundcolor, View.GONE);
            setViewVisibility(R.id.btn_settings_text_received_backgroundcolor, View.GONE);
        }

        final TextView heading = (TextView) activity.findViewById(R.id.label_setting_category_text);

        heading.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                // Marking the heading as a collection item with the heading flag set lets screen
                // readers treat it as a heading. The -1 arguments give it no row or column
                // position.
                info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(-1, -1, -1, -1, true));
                // The description is built each time the node is initialised, so it always uses
                // the heading's current text followed by the extra heading phrase.
                info.setContentDescription(heading.getText() + ". " + activity.getString(R.string.heading_accessibility_text));
            }
        });
    }

    /**
     * Returns sixteen spoken names for text colors in a fixed order. Entry i must describe color i
     * of the text color list, because lookups go by index.
     */
    private List<String> getTextColorAccessibilityTexts() {
        List<String> accessibilityTexts = new ArrayList<String>();

        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_color_1_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_color_2_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_color_3_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_color_4_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_color_5_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_color_6_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_color_7_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_color_8_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_color_9_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_color_10_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_color_11_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_color_12_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_color_13_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_color_14_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_color_15_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_color_16_accessibility_text));

        return accessibilityTexts;
    }

    /**
     * Same pairing rule as the text color names, but for the background color list.
     */
    private List<String> getTextBackgroundColorAccessibilityTexts() {
        List<String> accessibilityTexts = new ArrayList<String>();

        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_background_color_1_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_background_color_2_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_background_color_3_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_background_color_4_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_background_color_5_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_background_color_6_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_background_color_7_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_background_color_8_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_background_color_9_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_background_color_10_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_background_color_11_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_background_color_12_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_background_color_13_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_background_color_14_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_background_color_15_accessibility_text));
        accessibilityTexts.add(activity.getString(R.string.label_settings_choose_text_background_color_16_accessibility_text));

        return accessibilityTexts;
    }

    @Override public int getLayoutId() {
        return R.layout.settings_text_tabview;
    }

    /**
     * Sets up one shared settings row layout as a color row: hides the choice text, shows the
     * swatch filled with the setting's new value, sets the spoken description, and opens the
     * picker on tap. choices and accessibilityTexts must line up by index.
     */
    protected void addColorPickerButton(int layout_id, final String name, final List<Integer> choices, final List<String> accessibilityTexts, final SettingsUnkownValue<Integer> setting) {
        final View button = activity.findViewById(layout_id);

        final TextView label_setting_choice_text = button.findViewById(R.id.label_setting_choice_text);

        label_setting_choice_text.setVisibility(View.GONE);

        final TextView label_setting_text = button.findViewById(R.id.label_setting_text);

        label_setting_text.setText(name);

        final View image_setting_color_container = button.findViewById(R.id.image_setting_color_container);

        image_setting_color_container.setVisibility(View.VISIBLE);

        final ImageView image_setting_color = button.findViewById(R.id.image_setting_color);

        // The swatch shows the setting's new value, which starts as the stored color and then
        // follows each pick.
        image_setting_color.setBackgroundColor(setting.getNewValue());

        final View btn_setting_button = button.findViewById(R.id.btn_setting_button);

        setButtonContentDescription(btn_setting_button, name, setting, choices, accessibilityTexts);

        btn_setting_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current new value, and its title is read from the label
                // at tap time.
                openColorPicker(label_setting_text.getText().toString(), choices, accessibilityTexts, setting.getNewValue(), new ColorPickerCallback() {
                    @Override
                    public void colorSelected(int color) {
                        // The order matters. The color is stored first so the swatch and
                        // description read the new value; then the base class is told of the
                        // change and the dialog is closed.
                        setting.setNewValue(color);
                        image_setting_color.setBackgroundColor(setting.getNewValue());
                        setButtonContentDescription(btn_setting_button, label_setting_text.getText().toString(), setting, choices, accessibilityTexts);
                        postModifyValue();
                        hideDialog();
                    }
                });
            }
        });
    }

    /**
     * Finds the new value's position in choices and speaks the text at that position. For example,
     * if the value equals choices.get(2), the result is name, the selected phrase,
     * accessibilityTexts.get(2), then the new-window hint. If the color is not in the list, only
     * the name and the hint are set.
     */
    private void setButtonContentDescription(View button, String buttonName, SettingsUnkownValue<Integer> setting, List<Integer> choices, List<String> accessibilityTexts) {
        int loopIndex = 0;
        String selectedChoice = null;

        for (int choiceValue : choices) {
            // choiceValue is an unboxed int, so the comparison is by numeric color value, not by
            // Integer identity.
            if (choiceValue == setting.getNewValue()) {
                selectedChoice = accessibilityTexts.get(loopIndex);
                // The first match wins, so if a color appears twice it always takes the text of
                // its earlier position.
                break;
            }
            loopIndex++;
        }

        if (selectedChoice != null) {
            button.setContentDescription(buttonName + ". " +
                    activity.getString(R.string.label_settings_selected_choice_accessibility_text) + selectedChoice + ". " +
                    activity.getString(R.string.open_in_new_window_accessibility_text));
        } else {
            button.setContentDescription(buttonName + ". " + activity.getString(R.string.open_in_new_window_accessibility_text));
        }
    }

    /**
     * Each call creates a new ColorPicker. The title, colors, texts, callback and starting
     * selection are all set before show.
     */
    public void openColorPicker(String name, List<Integer> choices, List<String> accessibilityTexts, int currentValue, ColorPickerCallback callback) {
        ColorPicker dialog = new ColorPicker(activity);

        dialog.setTitle(name);
        dialog.setColors(choices);
        dialog.setAccessibilityTexts(accessibilityTexts);
        dialog.setCallback(callback);
        dialog.setSelectedColor(currentValue);
        dialog.show();
    }

    @Override
    public void hideDialog() {
        // Hides the picker overlay in this layout before the base class closes the dialog.
        activity.findViewById(R.id.settings_colorpicker).setVisibility(View.INVISIBLE);
        super.hideDialog();
    }
}
