/*
 * Shows the saved text of one past call from the call log, with received and sent text in two
 * editable fields and buttons to go back, save the conversation to a file, or delete it. Saving
 * fills a display template with the remote address, the start and stop times and the fields'
 * current text, then writes it as UTF-8 to the app's external files directory. Deleting empties
 * both texts in the call log item and saves the call history, keeping the entry itself. Both
 * actions end by returning to the history list; on tablets this puts a placeholder in the detail
 * pane and refreshes the list.
 */
package se.dalnetro.mymmxtc.tabview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.CallHistory;
import se.dalnetro.mymmxtc.base.CallLogItem;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Settings;

public class SavedChatTabView extends BaseTabView {
    /**
     * May be null. The fields then keep their layout text, delete only returns to the list, and
     * save fails inside its try block with just a log entry.
     */
    private CallLogItem item = null;

    /**
     * The save or delete confirmation currently shown, so that back can dismiss it. The no buttons
     * and the delete yes button clear it.
     */
    private AlertDialog confirmDialog = null;

    public SavedChatTabView(CallLogItem item) {
        this.item = item;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        activity.findViewById(R.id.btn_saved_chat_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToList();
            }
        });

        final Core core = Core.getInstance();
        final EditText incoming = (EditText)activity.findViewById(R.id.edit_saved_chat_incoming_text);
        final EditText outgoing = (EditText)activity.findViewById(R.id.edit_saved_chat_outgoing_text);

        Settings settings = core.getSettings();
        // The settings' colours and text sizes are applied only on tablets or when video is
        // unavailable. Otherwise the layout's own styling stays.
        if (core.isTablet() || !core.isVideoAvailable()) {
            incoming.setTextColor(settings.getReceivedTextColor());
            incoming.setTextSize(settings.getTextSize(settings.getReceivedTextSize()));
            outgoing.setTextColor(settings.getSentTextColor());
            outgoing.setTextSize(settings.getTextSize(settings.getSentTextSize()));
            incoming.setBackgroundColor(settings.getReceivedBackgroundColor());
            outgoing.setBackgroundColor(settings.getSentBackgroundColor());
        }

        activity.findViewById(R.id.btn_saved_chat_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.label_history_save_conversation_question))
                        .setCancelable(true)
                        .setPositiveButton(activity.getString(R.string.button_yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Writer writer = null;
                                        try {
                                            // The file name is the call start time as
                                            // yyyyMMdd_HHmmss plus .txt, in the default locale. A
                                            // FileOutputStream without append replaces an earlier
                                            // file with the same name, for example a second save
                                            // of the same call.
                                            String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(item.getStartTime()));
                                            fileName += ".txt";
                                            writer = new BufferedWriter(new OutputStreamWriter(
                                                    new FileOutputStream(activity.getExternalFilesDir(null) + File.separator + fileName), "utf-8"));
                                            Log.d("myMMXtc", "Saving file to '" + activity.getExternalFilesDir(null) + File.separator + fileName + "'");

                                            // Times inside the file use the time format resource,
                                            // which is separate from the fixed pattern used for
                                            // the file name.
                                            SimpleDateFormat timeFormat = new SimpleDateFormat(activity.getString(R.string.time_format));

                                            // replace and replaceAll both substitute every
                                            // occurrence. The time placeholders use the regex
                                            // form, so their dollar sign is escaped.
                                            String text = activity.getString(R.string.text_saved_conversation_display_format);
                                            text = text.replace("$REMOTE_ADDRESS", item.getDisplayAddress());
                                            text = text.replaceAll("\\$START_TIME", timeFormat.format(new Date(item.getStartTime())));
                                            text = text.replaceAll("\\$STOP_TIME", timeFormat.format(new Date(item.getStopTime())));

                                            // The text is read from the fields when saving, so
                                            // edits made in this view are written to the file even
                                            // though they are not stored back into the item.
                                            text = text.replace("$RECEIVED_TEXT", incoming.getText().toString());
                                            text = text.replace("$SENT_TEXT", outgoing.getText().toString());

                                            writer.write(text);

                                            // On success the writer is closed here before
                                            // returning to the list. An exception anywhere earlier
                                            // skips returnToList, so the view stays open and only
                                            // a warning is logged.
                                            writer.close();

                                            Log.d("myMMXtc", "File saved");

                                            returnToList();
                                        } catch (Exception e) {
                                            Log.w("myMMXtc", "Caught excaption when saving chat to file", e);
                                        } finally {
                                            // A failed write leaves the file open; after a save this close does nothing.
                                            try { if (writer != null) writer.close(); } catch (Exception e) { }
                                        }
                                    }
                                })
                                .setNegativeButton(activity.getString(R.string.button_no),
                                        new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        confirmDialog = null;
                                    }
                                });
                        confirmDialog = builder.create();
                        confirmDialog.show();
                    }
                });

        activity.findViewById(R.id.btn_saved_chat_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.label_history_delete_conversation_question))
                        .setCancelable(true)
                        .setPositiveButton(activity.getString(R.string.button_yes),
                                new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The texts are blanked rather than the entry removed,
                                            // and CallHistory.save stores the change. The view
                                            // returns to the list even when item is null.
                                            if (item != null) {
                                                item.setIncomingText("");
                                                item.setOutgoingText("");
                                                CallHistory.save();
                                            }
                                            confirmDialog = null;
                                            returnToList();
                                        }
                                })
                                .setNegativeButton(activity.getString(R.string.button_no),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                confirmDialog = null;
                                            }
                        });
                        confirmDialog = builder.create();
                        confirmDialog.show();
                    }
                });

        // The fields are filled after the listeners are set. The save handler reads them only when
        // it is clicked.
        if (item != null) {
            incoming.setText(item.getIncomingText());
            outgoing.setText(item.getOutgoingText());
        }
    }

    @Override
    public boolean onBackPressed() {
        // Any open confirmation is dismissed so that it does not remain over the list.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        returnToList();
        return false;
    }

    public void returnToList () {
        // On tablets only a HistoryTabView origin is handled: the detail pane gets the no-item
        // placeholder through moveTo and the history list is refreshed. With any other origin,
        // this view stays where it is.
        if(Core.getInstance().isTablet()){
            if(swappedFrom instanceof HistoryTabView){
                HistoryTabView historyTabView = (HistoryTabView) swappedFrom;
                moveTo(new SimpleTabView(R.layout.tablet_default_item_view, activity.getString(R.string.label_history_no_item_selected)));
                historyTabView.updateListView();
            }
        } else {
            // On phones the previous view is swapped back and this one destroyed. With no previous
            // view, nothing changes.
            if (swappedFrom != null) {
                swapTo(swappedFrom);
                onDestroy();
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.saved_chat_tabview;
    }
}
