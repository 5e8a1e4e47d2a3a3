/*
 * Edits whether an answer message is used and the message text, and sends both to the server on
 * save. The checkbox and edit field are registered as settings values whose onSave callbacks write
 * into Settings. Save is refused while the connection is down. A call button dials the media mail
 * admin address, and it is hidden when video is unavailable.
 */
package se.dalnetro.mymmxtc.tabview;

import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.asynctask.SetAnswerMessageAsyncTask;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Settings;

public class SettingsMediaMailTabView extends BaseSettingsTabView {

    @Override
    public void onCreate() {
        super.onCreate();

        final Settings settings = Core.getInstance().getSettings();

        // Starts from the stored flag; the callback copies the checkbox state into Settings when
        // values are saved.
        final SettingsCheckBoxValue check =
            new SettingsCheckBoxValue(R.id.check_settings_media_mail_use_answer, settings.isUseAbsenceMessage()) {
            @Override
            public void onSave(boolean isChecked) {
                settings.setUseAbsenceMessage(isChecked);
            }
        };
        addSettingsValue(check);


        final SettingsEditFieldValue field = new SettingsEditFieldValue(R.id.edit_settings_media_mail_message, settings.getMediaMessage()) {

            @Override
            public void onSave(String value) {
            // An empty field is stored as an empty string rather than null.
            if (value == null) {
                value = "";
            }
            settings.setMediaMessage(value);
            }
        };

        addSettingsValue(field);

        activity.findViewById(R.id.btn_settings_media_mail_call).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                call(Core.getInstance().getMediaMailAdminAddress());
            }
        });
        if (!Core.getInstance().isVideoAvailable()) {
            setViewVisibility(R.id.btn_settings_media_mail_call, View.GONE);
        }

        final TextView heading = (TextView) activity.findViewById(R.id.label_setting_category_text);
        // Marks the heading for accessibility services and extends its spoken text with a shared
        // hint string; the true argument makes the node a heading.
        heading.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(-1,-1,-1,-1,true));
                String text = heading.getText() + ". " + activity.getString(R.string.heading_accessibility_text);
                info.setContentDescription(text);
            }
        });
    }

    @Override
    public void save() {
        Core core = Core.getInstance();
        // Returns before super.save, so neither Settings nor the server changes; the edits stay in
        // the fields.
        if (core.getConnectionManager().isConnectionDown()) {
            Log.d("myMMXtc", "Cannot save media mail settings when connection is down");
            return;
        }
        super.save();

        // Settings is read only after super.save, so the task sends the values as they stand once
        // the base save has run.
        Settings settings = Core.getInstance().getSettings();

        SetAnswerMessageAsyncTask task = new SetAnswerMessageAsyncTask(settings.getMediaMessage(), settings.isUseAbsenceMessage());

        task.execute();
    }

    @Override
    public int getLayoutId() {
        return R.layout.settings_media_mail_tabview;
    }
}
