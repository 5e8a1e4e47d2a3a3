/*
 * Edits audio and video options: maximum resolution and framerate, plus three audio checkboxes for
 * use, echo cancellation and gain control. Each option is a registered settings value whose onSave
 * writes into Settings. The resolution and framerate values have no view of their own and are set
 * through choice buttons, but those buttons are always hidden. The audio checkboxes are hidden
 * when audio is unavailable. On save, the effective audio flag is pushed to Core.
 */
package se.dalnetro.mymmxtc.tabview;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Settings;

public class SettingsMediaTabView extends BaseSettingsTabView {

    /**
     * Kept as fields so the same value objects can be registered and passed to addChoiceButton.
     */
    SettingsUnkownValue<Integer> resolution;
    SettingsUnkownValue<Integer> framerate;

    @Override
    public void onCreate() {
        super.onCreate();

        final Settings settings = Core.getInstance().getSettings();

        // Takes no view id; its value comes only from the choice button, and a null value is
        // stored as 0.
        resolution = new SettingsUnkownValue<Integer>(settings.getMaxResolution()) {
            @Override
            public void onSave(Integer value) {
                if (value == null) {
                    value = 0;
                }
                settings.setMaxResolution(value);
            }
        };

        // Same pattern as resolution, writing to the max framerate; null becomes 0.
        framerate = new SettingsUnkownValue<Integer>(settings.getMaxFramerate()) {
            @Override
            public void onSave(Integer value) {
                if (value == null) {
                    value = 0;
                }
                settings.setMaxFramerate(value);
            }
        };

        addSettingsValue(resolution);
        addSettingsValue(framerate);

        final SettingsCheckBoxValue useAudio =
            new SettingsCheckBoxValue(R.id.check_settings_media_use_audio, settings.isUseAudio()) {
            @Override
            public void onSave(boolean isChecked) {
                settings.setUseAudio(isChecked);
            }
        };

        addSettingsValue(useAudio);

        final SettingsCheckBoxValue echoCancelation =
            new SettingsCheckBoxValue(R.id.check_settings_media_echo_cancelation, settings.isEchoCancelation()) {
            @Override
            public void onSave(boolean isChecked) {
                settings.setEchoCancelation(isChecked);
            }
        };

        addSettingsValue(echoCancelation);

        final SettingsCheckBoxValue automaticGainControl =
            new SettingsCheckBoxValue(R.id.check_settings_media_gain_control, settings.isAutomaticGainControl()) {
            @Override
            public void onSave(boolean isChecked) {
                settings.setAutomaticGainControl(isChecked);
            }
        };

        addSettingsValue(automaticGainControl);

        // Choice labels in display order; addChoiceButton decides how a pick becomes the stored
        // Integer.
        List<String> resolutions = new ArrayList<String>();
        resolutions.add("CIF (352x288)");
        resolutions.add("VGA (640x480)");
        resolutions.add("SVGA (800x600)");
        resolutions.add("XGA (1024x768)");
        resolutions.add("720p (1280x720)");

        List<String> framerates = new ArrayList<String>();
        framerates.add("15");
        framerates.add("20");
        framerates.add("25");
        framerates.add("30");

        addChoiceButton(R.id.btn_settings_media_max_resolution, "Max resolution", "Choose max resolution", resolutions, resolution);
        addChoiceButton(R.id.btn_settings_media_max_framerate, "Max framerate", "Choose max framerate", framerates, framerate);

        Core core = Core.getInstance();
        // Hiding these for missing video has no lasting effect, because both buttons are hidden
        // again further down in every case.
        if (!core.isVideoAvailable()) {
            setViewVisibility(R.id.btn_settings_media_max_resolution, View.GONE);
            setViewVisibility(R.id.btn_settings_media_max_framerate, View.GONE);
        }

        // Without audio, all three audio checkboxes are hidden, but their values stay registered
        // and are still saved.
        if (!core.isAudioAvailable()) {
            setViewVisibility(R.id.check_settings_media_use_audio, View.GONE);
            setViewVisibility(R.id.check_settings_media_echo_cancelation, View.GONE);
            setViewVisibility(R.id.check_settings_media_gain_control, View.GONE);
        }

        // keep these hidden regardless of video availability
        setViewVisibility(R.id.btn_settings_media_max_resolution, View.GONE);
        setViewVisibility(R.id.btn_settings_media_max_framerate, View.GONE);

        final TextView heading = (TextView) activity.findViewById(R.id.label_setting_category_text);
        heading.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                // Marks the heading node as a heading (the true argument) and appends the shared
                // hint to the spoken text.
                info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(-1,-1,-1,-1,true));
                String text = heading.getText() + ". " + activity.getString(R.string.heading_accessibility_text);
                info.setContentDescription(text);
            }
        });
    }

    @Override
    public void save() {
        // super.save runs first so the use-audio flag read below is the one just saved.
        super.save();
        Core core = Core.getInstance();
        boolean useAudio = core.getSettings().isUseAudio();
        // Audio is turned on only if it is both available and enabled; for example, enabled but
        // unavailable gives false.
        core.setUseAudio(core.isAudioAvailable() && useAudio);
    }

    @Override
    public int getLayoutId() {
        return R.layout.settings_media_tabview;
    }

}
