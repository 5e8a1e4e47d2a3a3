/*
 * Lists the messages held by Core in a sectioned list. Each row shows the sender (or a matching
 * contact's name and picture), the time, and an icon for text or media and for read or unread.
 * Tapping a row marks the message read and opens a MessageTabView, either inside a sub-tab detail
 * pane when the layout has one or in place of the list. updateListView rebuilds the rows and
 * resets that pane, and selectedIndex links the clicked row to the highlighted one. A downward
 * pull at the top of the list starts a message fetch at most once a minute and redraws the list
 * two seconds later.
 */
package se.dalnetro.mymmxtc.tabview;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.asynctask.GetMessagesAsyncTask;
import se.dalnetro.mymmxtc.asynctask.MessageAsyncTask;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.base.Message;
import se.dalnetro.mymmxtc.base.SectionedListItem;

public class MessagesTabView extends SectionListBaseTabView{

    /**
     * Time in milliseconds of the last pull-triggered fetch. It starts at 0, so the first long
     * enough pull always passes the one-minute check.
     */
    long lastUpdateTime = 0;
    /**
     * Y position of the previous touch event. A value of 0 means no move has been recorded since
     * the last release or list update.
     */
    float prevY;
    /**
     * Total downward movement in pixels while the list is at its top. It is reset when the finger
     * lifts or when any move does not count toward the pull.
     */
    float draggedDistance;
    ProgressDialog progress;

    /**
     * Row index passed to itemClicked, or -1 for none. It is used only to highlight that row in a
     * landscape split.
     */
    int selectedIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        setListResourceId(R.id.list_sectioned_list);
        updateListView();
        selectDefault();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateListView();
        selectDefault();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    public void selectDefault(){
        // On tablets with at least one message, the first message in Core's list is opened, with
        // row index 1 given as the row to highlight.
        if (Core.getInstance().isTablet() && Core.getInstance().getMessages().size() > 0) {
            itemClicked(0, 1);
        }
    }

    // Pulling down at the top of the list refreshes the messages
    @Override
    public void handleTouch(View view, MotionEvent event) {
        ListView list = (ListView) activity.findViewById(getListResourceId());

        // While the connection is down every touch is ignored, so prevY and draggedDistance are
        // not updated either.
        if(Core.getInstance().getConnectionManager().isConnectionDown()) {
            Log.d("myMMXtc", "Cannot refresh messages when connection is down");
            return;
        }

        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
        {
            prevY = event.getY();
            break;
        }

        case MotionEvent.ACTION_MOVE:
        {
            float distance = 0.0f;
            float y = event.getY();
            // distance is negative when the finger moves down the screen.
            distance = prevY - y;

            // A prevY of 0 marks the first move after a reset. This step only records the
            // position, so no large jump is measured from 0.
            if(prevY == 0.0f) {
                prevY = event.getY();
                break;
            }
            prevY = y;

            // Only downward moves made while the first row is visible, or while the list is empty,
            // add to the pull. Any other move starts the count again.
            if (distance < 0 && (list.getFirstVisiblePosition() == 0 || list.getCount() == 0)) {
                draggedDistance += Math.abs(distance);
                long now = System.currentTimeMillis();
                // Example: three downward moves of 100 px reach 300 px, which is above 250, and
                // trigger a fetch if more than 60000 ms have passed since the last one. Within
                // that minute, further pulls only keep adding up.
                if ((now - lastUpdateTime) > (60 * 1000) && draggedDistance > 250f)
                {
                    progress = new ProgressDialog(activity);
                    progress.setCancelable(false);
                    progress.setMessage(activity.getString(R.string.label_message_refreshing));
                    progress.show();
                    new GetMessagesAsyncTask().execute();
                    lastUpdateTime = now;

                    // The dialog is closed and the list redrawn after a fixed 2000 ms, not when
                    // the fetch completes. Messages that arrive later appear only on the next
                    // update.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }
                            updateListView();
                        }
                    }, 2000);
                }
            } else {
                draggedDistance = 0;
            }
            break;
        }

        case MotionEvent.ACTION_UP:
        {
            prevY = 0f;
            draggedDistance = 0f;
            break;
        }

        default:
            break;
        }
    }

    public void itemClicked(int messageIndex, int rowIndex) {
        ListView list = (ListView) activity.findViewById(getListResourceId());
        // messageIndex indexes Core's message list, and rowIndex is the list position kept for
        // highlighting. They are passed separately because they need not be equal.
        Message message = Core.getInstance().getMessages().get(messageIndex);

        // The read mark is sent to the server asynchronously, and only for unread messages.
        if (!message.isRead()) {
            new MessageAsyncTask(message.getId(), MessageAsyncTask.ACTION_MARK_AS_READ).execute();
        }

        // Only messages without a media URL are marked read locally here. A media message keeps
        // its unread icon until its read state is changed elsewhere.
        if (message.getMediaUrl() == null || message.getMediaUrl().length() <= 0) {
            message.setRead(true);
        }

        // When a sub-tab pane exists, the detail view opens inside it and receives true. Otherwise
        // it replaces this view and receives false.
        if (subTab != null){
            swapTo(subTab, new MessageTabView(message, true));
        }else{
            swapTo(new MessageTabView(message, false));
        }

        selectedIndex = rowIndex;

        // invalidateViews redraws the rows so that getListItemView moves the highlight to the new
        // selectedIndex.
        if (list != null) {
            list.invalidateViews();
        }
    }

    public void updateListView() {
        // Resetting prevY makes the first move after a list update start a fresh pull measurement.
        selectedIndex = -1;
        prevY = 0f;

        // Each call creates a new sub-tab on the detail pane and shows the no-message placeholder
        // there, so refreshing the list also closes any open message.
        if (activity.findViewById(R.id.sectioned_list_item_display) != null){
            subTab = new TabView(activity, activity.findViewById(R.id.sectioned_list_item_display), tab);
            swapTo(subTab, new SimpleTabView(R.layout.tablet_default_item_view, activity.getString(R.string.label_messages_no_message_selected)));
        }

        View subTabView = activity.findViewById(R.id.sectioned_list_subtab);
        if (subTabView != null) {
            // The detail pane is hidden while there are no messages.
            subTabView.setVisibility(Core.getInstance().getMessages().size() == 0 ? View.GONE : View.VISIBLE);
        }

        super.updateListView(Core.getInstance().getMessages(), R.layout.messages_item);
    }

    @Override
    public long getItemDate(int position) {
        Message message = Core.getInstance().getMessages().get(position);
        return message.getTimestamp().getTime();
    }

    @Override
    public View getListItemView(final SectionedListItem listItem, final int index, View view) {
        // listItem.getIndex() selects the message. index is the row position, which is compared
        // with selectedIndex and passed back on click.
        Message message = Core.getInstance().getMessages().get(listItem.getIndex());

        TextView labelMessagesFrom = (TextView) view.findViewById(R.id.label_messages_item_from);
        TextView labelMessagesTimestamp = (TextView) view.findViewById(R.id.label_messages_item_timestamp);
        ImageView imageMessagesIcon = (ImageView) view.findViewById(R.id.image_messages_icon);
        ImageView imageMessagesOverlay = (ImageView) view.findViewById(R.id.image_messages_icon_overlay);

        int ix = -1;
        // With a contact match, the contact's display name is shown and its image URL is
        // downloaded into the icon. A failure there is only logged. Without a match, or without an
        // image URL, the default contact picture is used.
        if ((ix = Contacts.containsAddress(message.getSender())) >= 0) {
            ContactItem contact = Contacts.getContact(ix);
            labelMessagesFrom.setText(contact.getDisplayName());
            if (contact.getImageUrl() != null && !contact.getImageUrl().isEmpty()) {
                try {
                    ImageList.downloadImage(contact.getImageUrl(), imageMessagesIcon);
                } catch (Exception e) {
                    Log.w("myMMXtc", "Caught exception when displaying image '" + contact.getImageUrl() + "' on message item '" + message.getSender() + "'");
                }
            }else{
                imageMessagesIcon.setImageResource(R.drawable.contact_default);
            }
        } else {
            labelMessagesFrom.setText(message.getSender());
            imageMessagesIcon.setImageResource(R.drawable.contact_default);
        }

        labelMessagesTimestamp.setText(dateFormat.format(message.getTimestamp()));


        // The highlight appears only in landscape with a sub-tab pane. Every other row is given
        // the plain background explicitly.
        if (index == selectedIndex && Core.getInstance().isLandscape() && subTab != null) {
            view.findViewById(R.id.list_item).setBackgroundResource(R.drawable.list_item_selected_background);
        } else {
            view.findViewById(R.id.list_item).setBackgroundResource(R.drawable.list_item_background);
        }

        // There are four icon cases: media read, media unread, text read and text unread. The
        // unread cases use the green-glow variants.
        if (message.getMediaUrl() != null && message.getMediaUrl().length() > 0) {
            if (message.isRead()) {
                imageMessagesOverlay.setImageResource(R.drawable.videomessagesmall);
            } else {
                imageMessagesOverlay.setImageResource(R.drawable.videomessagesmallgreenglow);
            }
        } else {
            if (message.isRead()) {
                imageMessagesOverlay.setImageResource(R.drawable.messagemsall);
            } else {
                imageMessagesOverlay.setImageResource(R.drawable.messagesmallgreenglow);
            }
        }

        // The overlay icon and the address area both open the message with the same message and
        // row indexes.
        imageMessagesOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(listItem.getIndex(), index);
            }
        });

        view.findViewById(R.id.messages_item_address_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(listItem.getIndex(), index);
            }
        });

        String accessibilityText = "";
        if (message.getMediaUrl() != null && message.getMediaUrl().length() > 0) {
            accessibilityText = (message.isRead() ? activity.getString(R.string.message_item_old_media_message_accessibility_text)
                    : activity.getString(R.string.message_item_new_media_message_accessibility_text));
        } else {
            accessibilityText = (message.isRead() ? activity.getString(R.string.message_item_old_text_message_accessibility_text)
                    : activity.getString(R.string.message_item_new_text_message_accessibility_text));
        }

        // The placeholders are filled from the labels' current text, so a screen reader speaks the
        // contact name when one matched.
        accessibilityText = accessibilityText.replace("$SENDER", labelMessagesFrom.getText()).replace("$TIMESTAMP", labelMessagesTimestamp.getText());

        view.findViewById(R.id.list_item).setContentDescription(accessibilityText);

        // setImportantForAccessibility exists from Jelly Bean (API 16) onward. Excluding the child
        // views leaves the row's content description as what accessibility services read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageMessagesIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            imageMessagesOverlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            view.findViewById(R.id.messages_item_address_container).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            view.findViewById(R.id.arrow_image_view).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        return view;
    }

    @Override
    public int getLayoutId() {
        return R.layout.sectioned_list_tabview;
    }
}
