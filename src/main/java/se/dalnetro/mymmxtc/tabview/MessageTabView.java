/*
 * Shows one message in detail: its sender, timestamp and text, with buttons to delete it, go back,
 * and call either the media address or the sender. The constructor builds a locale-aware date
 * formatter. onCreate wires the buttons and fills the labels, using a matching contact's display
 * name and cached picture when one exists. Deleting asks for confirmation, removes the message on
 * the server and locally, and refreshes the list view that opened this one. Leaving returns to
 * that list, or in a landscape tablet split puts a placeholder in the detail pane instead.
 */
package se.dalnetro.mymmxtc.tabview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.text.SimpleDateFormat;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.asynctask.MessageAsyncTask;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.base.Message;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public class MessageTabView extends BaseTabView {

    private Message message = null;
    private AlertDialog deleteDialog = null;

    private SimpleDateFormat dateFormat = null;

    /**
     * Set from the constructor flag. onCreate clears it unless the device is also in landscape,
     * and onBackPressed reads it to choose between showing a placeholder and swapping back.
     */
    private boolean isTabletView;

    public MessageTabView(Message message, boolean swappedToFromAnotherTabView) {
        this.message = message;
        this.isTabletView = swappedToFromAnotherTabView;

        Context context = myMMXtcApplication.getContext();

        // The pattern is the date format resource, a space, then the section time format resource,
        // and it is formatted with the current configuration locale.
        String format =
                context.getString(R.string.date_format) + " " +
                        context.getString(R.string.section_time_format);

        Configuration config = context.getResources().getConfiguration();
        dateFormat = new SimpleDateFormat(format, config.locale);
    }


    @Override
    public void onCreate() {
        activity.findViewById(R.id.btn_message_delete).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteMessage();
                    }
                });
        activity.findViewById(R.id.btn_message_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        final String address = message.getMediaAddress();
        // The message id must be a decimal integer string. Parsing happens before any visibility
        // check, so a non-numeric id throws NumberFormatException and stops onCreate.
        final int toId = Integer.parseInt(message.getId());
        final String mailAddr = Core.getInstance().getMediaMailAdminAddress();

        // The call button appears only when video is available and both the media address and the
        // media mail admin address are non-empty. Otherwise it is hidden and gets no listener.
        if (! Core.getInstance().isVideoAvailable() ||
                (address == null || address.isEmpty()) ||
                (mailAddr == null || mailAddr.isEmpty())) {
            setViewVisibility(R.id.btn_message_call, View.GONE);
        } else {
            activity.findViewById(R.id.btn_message_call).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (message.getMediaAddress() != null && !message.getMediaAddress().isEmpty()) {
                                activity.call(address, toId);
                            } else {
                                if (mailAddr != null && !mailAddr.isEmpty()) {
                                    activity.call(mailAddr);
                                }
                            }
                        }
                    });
        }


        // The sender's call icon is shown only when the sender text contains both '@' and '.'. A
        // null sender hides it.
        if (message.getSender() == null ||
                !message.getSender().contains("@") ||
                !message.getSender().contains(".")) {
            activity.findViewById(R.id.image_message_call).setVisibility(View.GONE);
        } else {
            activity.findViewById(R.id.image_message_call).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.call(message.getSender());
                        }});
        }

        // The back button is hidden only in a landscape split. Clearing isTabletView in every
        // other case makes a later back press swap to the list instead of showing the placeholder.
        if (isTabletView && Core.getInstance().isLandscape()) {
            setViewVisibility(R.id.btn_message_back, View.GONE);
        } else {
            isTabletView = false;
            setViewVisibility(R.id.btn_message_back, View.VISIBLE);
        }
        ImageView icon = (ImageView) activity.findViewById(R.id.image_message_icon);

        setLabel(R.id.label_message_from, message.getSender());
        setLabel(R.id.label_message_time, dateFormat.format(message.getTimestamp()));
        setLabel(R.id.label_message_text, message.getText());

        int ix = -1;

        // containsAddress returns a contact index or a negative value. On a match, the display
        // name replaces the raw sender set just above. The picture is set only if the image cache
        // already holds it; otherwise the layout's own icon stays.
        if ((ix = Contacts.containsAddress(message.getSender())) >= 0) {
            ContactItem contact = Contacts.getContact(ix);
            Bitmap bmp = ImageList.getImage(contact.getImageUrl());
            if ( bmp != null ) {
                icon.setImageBitmap(bmp);
            }
            setLabel(R.id.label_message_from, contact.getDisplayName());
        }

        Core.getInstance().updateMainTabIcons();
    }

    public void deleteMessage () {
        // The dialog cannot be cancelled by back or an outside touch, so it closes only through
        // yes or no.
        deleteDialog = new AlertDialog.Builder(activity)
        .setMessage(activity.getString(R.string.label_message_delete_question))
        .setCancelable(false)
        .setPositiveButton(activity.getString(R.string.button_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With the connection down, the dialog still closes but nothing is
                        // deleted, either locally or on the server.
                        if(Core.getInstance().getConnectionManager().isConnectionDown()) {
                            Log.d("myMMXtc", "Cannot delete message when connection is down");
                            return;
                        }
                        // The server delete runs asynchronously. Leaving the view, removing the
                        // message from Core and refreshing the opening list all happen at once,
                        // without waiting for its result. The cast that follows requires this view
                        // to have been opened from a MessagesTabView.
                        new MessageAsyncTask(message.getId(), MessageAsyncTask.ACTION_DELETE).execute();
                        onBackPressed();
                        Core.getInstance().deleteMesage(message);
                        ((MessagesTabView) swappedFrom).updateListView();
                    }
                })
                .setNegativeButton(activity.getString(R.string.button_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .create();

        deleteDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the confirmation dialog from outliving the view. onBackPressed
        // also reaches this point.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

    }
    @Override
    public boolean onBackPressed() {
        // With no previous view, back does nothing but still returns true.
        if(swappedFrom != null){
            if(isTabletView && Core.getInstance().isLandscape()){
                moveTo(new SimpleTabView(R.layout.tablet_default_item_view, activity.getString(R.string.label_messages_no_message_selected)));
            }else{
                swapTo(swappedFrom);
            }
            onDestroy();
        }
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.message_tabview;
    }
}
