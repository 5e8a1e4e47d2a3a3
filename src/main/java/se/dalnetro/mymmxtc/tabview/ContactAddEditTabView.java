/*
 * Shows a form for creating a new contact or editing an existing one, filled from a ContactItem
 * or, for a new contact, from a two-element info array. onCreate fills the fields and sets
 * visibility, then wires all buttons plus one text watcher; that watcher and the back path both
 * call isModified, which compares the edit fields with contactItem. save checks the input and
 * writes through Contacts, then replaces contactItem with the saved item so later comparisons use
 * it. isTablet picks the navigation: on tablets the view this one was swapped from is refreshed or
 * replaced in place, on phones the screen swaps back to it and destroys itself.
 */
package se.dalnetro.mymmxtc.tabview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ImageList;

/**
 * Implementation of BaseTabView that handles creation and editing of contact items
 */
public class ContactAddEditTabView extends BaseTabView {

    /**
     * Null means a new, unsaved contact; after the first successful save it holds the item that
     * was added.
     */
    private ContactItem contactItem = null;
    /**
     * Read only when contactItem is null: index 0 is a name candidate and index 1 a SIP address,
     * so a non-null array needs at least two elements.
     */
    private String[] info = null;
    /**
     * Kept so onDestroy can dismiss a delete prompt that is still open; either dialog button
     * clears it.
     */
    private AlertDialog deleteConfirmDialog = null;
    private boolean isTablet;

    public ContactAddEditTabView(ContactItem item, String[] info, boolean isTablet) {
        this.contactItem = item;
        this.info = info;
        this.isTablet = isTablet;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // keep the soft keyboard hidden initially and pan the window when it is shown
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // On phones the contacts tab bar is hidden while this form is shown, and onDestroy makes
        // it visible again.
        if (!isTablet) {
            // disable tabs view
            if (activity.findViewById(R.id.view_contacts_tabs) != null) {
                activity.findViewById(R.id.view_contacts_tabs).setVisibility(View.GONE);
            }
        }

        if (contactItem != null) {
            setLabel(R.id.label_contact_add_edit_top_name, contactItem.getDisplayName());
        } else {
            setLabel(R.id.label_contact_add_edit_top_name, activity.getString(R.string.label_contact_new_contact));
        }

        if (contactItem != null) {
            setLabel(R.id.edit_contact_name, contactItem.getDisplayName());
            setLabel(R.id.edit_contact_sipaddress, contactItem.getSipAddress());
            setLabel(R.id.edit_contact_quick_dial, contactItem.getQuickDial());
            setLabel(R.id.edit_contact_url, contactItem.getImageUrl());

            ImageView image = (ImageView) activity.findViewById(R.id.image_contact_add_edit_image);
            // A null or empty image URL shows the built-in default picture instead of starting a
            // download.
            if (contactItem.getImageUrl() == null || contactItem.getImageUrl().isEmpty()) {
                image.setImageResource(R.drawable.contact_default);
            } else {
                ImageList.downloadImage(contactItem.getImageUrl(), image);
            }
            if (contactItem.isFavorite()) {
                setImageResource(R.id.image_contact_add_edit_star, R.drawable.star_favorite);
            } else {
                setImageResource(R.id.image_contact_add_edit_star, R.drawable.star_none_favorite);
            }

            // For an existing contact the cancel button is hidden, so leaving goes through the
            // back or contacts button.
            activity.findViewById(R.id.btn_contact_cancel).setVisibility(View.GONE);

            // A negative id turns the form read-only: the fields and their labels are hidden, and
            // so are the save and delete buttons.
            if (contactItem.getId() < 0) {
                // hide labels and edits
                setViewVisibility(R.id.label_contact_name, View.INVISIBLE);
                setViewVisibility(R.id.edit_contact_name, View.INVISIBLE);
                setViewVisibility(R.id.label_contact_sip_address, View.INVISIBLE);
                setViewVisibility(R.id.edit_contact_sipaddress, View.INVISIBLE);
                setViewVisibility(R.id.label_contact_quick_dial, View.INVISIBLE);
                setViewVisibility(R.id.edit_contact_quick_dial, View.INVISIBLE);
                setViewVisibility(R.id.edit_contact_url, View.INVISIBLE);

                setViewVisibility(R.id.label_contact_image_url_topic, View.INVISIBLE);


                // hide save and delete buttons
                setViewVisibility(R.id.btn_contact_save, View.GONE);
                setViewVisibility(R.id.btn_contact_delete, View.GONE);
            }

        } else if (info != null) {
            // fill in from info if provided
            if (info[0] != null && !info[0].isEmpty()) {
                String name = info[0];
                // strip off everything after first @
                if (name.contains("@")) {
                    String[] split = name.split("@");
                    name = split[0];
                }
                setLabel(R.id.edit_contact_name, name);
            }
            if (info[1] != null && !info[1].isEmpty()) {
                setLabel(R.id.edit_contact_sipaddress, info[1]);
            }
        }

        int contactsVisibility = View.VISIBLE;
        if (isTablet) {
            // hide contacts button on tablet
            contactsVisibility = View.GONE;
        }
        setViewVisibility(R.id.btn_contact_contacts, contactsVisibility);

        // The star is hidden for every contact here, even though an icon was chosen for it above.
        setViewVisibility(R.id.image_contact_add_edit_star, View.GONE);

        ImageButton callBtn = ((ImageButton) activity.findViewById(R.id.image_contact_call));
        if (contactItem != null) {
            // Uses Core's tablet flag rather than the isTablet field passed to the constructor.
            if (!Core.getInstance().isTablet()) {
                callBtn.setVisibility(View.VISIBLE);
                callBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        call(contactItem.getSipAddress());
                    }
                });
            } else {
                // hide for tablet
                callBtn.setVisibility(View.GONE);
            }
        } else {
            // hide for new contacts
            callBtn.setVisibility(View.GONE);
        }

        activity.findViewById(R.id.btn_contact_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clicks do nothing while there are no changes, matching the disabled look set by
                // enableSaveButton.
                if (isModified()) {

                    // save has already shown the reason when it fails (connection down or bad
                    // input), so the form stays open.
                    if (!save()) {
                        return;
                    }

                    if (isTablet) {
                        // After a tablet save the contact exists, so delete is shown and cancel
                        // hidden, then the list is refreshed with this view.
                        if (swappedFrom instanceof BaseContactsTabView) {
                            // show delete button
                            activity.findViewById(R.id.btn_contact_delete).setVisibility(View.VISIBLE);
                            activity.findViewById(R.id.btn_contact_cancel).setVisibility(View.GONE);
                            ((BaseContactsTabView) swappedFrom).refreshList(ContactAddEditTabView.this);
                        }
                    } else {
                        returnToList();
                    }
                }
            }
        });

        View deleteButton = activity.findViewById(R.id.btn_contact_delete);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (contactItem != null) {

                                // show confirm delete dialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                        .setMessage(activity.getString(R.string.label_contact_delete_question))
                                        .setCancelable(true)
                                        .setPositiveButton(activity.getString(R.string.button_yes), new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int id) {
                                                // nothing may be done while the connection is down
                                                if (Core.getInstance().getConnectionManager().isConnectionDown()) {
                                                    Log.d("myMMXtc", "Cannot delete contact when connection is down");
                                                    return;
                                                }

                                                Contacts.delete(contactItem);
                                                deleteConfirmDialog = null;

                                                if (isTablet) {
                                                    if (swappedFrom instanceof BaseContactsTabView) {
                                                        // The list view is captured before moveTo swaps in
                                                        // the placeholder, then refreshed so the deleted
                                                        // contact disappears.
                                                        BaseContactsTabView contactsTabView = (BaseContactsTabView) swappedFrom;
                                                        // swap to blank page
                                                        moveTo(new SimpleTabView(R.layout.tablet_default_item_view, activity.getString(R.string.label_contacts_no_contact_selected)));
                                                        contactsTabView.refreshList();
                                                    }
                                                } else {
                                                    returnToList();
                                                }
                                            }
                                        })
                                        .setNegativeButton(activity.getString(R.string.button_no), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                deleteConfirmDialog = null;
                                            }
                                        });
                                deleteConfirmDialog = builder.create();
                                deleteConfirmDialog.show();
                            }
                        }
                    }

            );

            // Delete is offered only for contacts with a positive id; new contacts and ids of zero
            // or below keep it hidden.
            if (contactItem != null && contactItem.getId() > 0) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                // hide for new contacts
                deleteButton.setVisibility(View.GONE);
            }
        }

        activity.findViewById(R.id.btn_contact_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                returnToList();
            }
        });

        // handle click on contacts button
        activity.findViewById(R.id.btn_contact_contacts).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts like the back key, so unsaved changes bring up the save prompt before
                // leaving.
                back();
            }
        });

        // handle click on favourite button
        activity.findViewById(R.id.image_contact_add_edit_star).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleFavorite();
            }

        });

        // Sets the starting state: a new contact prefilled from info already counts as modified,
        // so save starts enabled.
        enableSaveButton(isModified());

        // One watcher serves all four fields and re-checks isModified after every change to any of
        // them.
        TextWatcher listener = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                enableSaveButton(isModified());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        setEditListener(R.id.edit_contact_name, listener);
        setEditListener(R.id.edit_contact_sipaddress, listener);
        setEditListener(R.id.edit_contact_quick_dial, listener);
        setEditListener(R.id.edit_contact_url, listener);
    }

    /**
     * The view must exist in the current layout and be a TextView, or the cast or the call fails.
     */
    void setEditListener(int viewID, TextWatcher listener) {
        TextView view = (TextView) activity.findViewById(viewID);
        view.addTextChangedListener(listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a delete prompt left open so it does not outlive this view.
        if (deleteConfirmDialog != null) {
            deleteConfirmDialog.dismiss();
            deleteConfirmDialog = null;
        }

        if (!isTablet) {
            // enable tabs view
            if (activity.findViewById(R.id.view_contacts_tabs) != null) {
                activity.findViewById(R.id.view_contacts_tabs).setVisibility(View.VISIBLE);
            }
        }
    }

    //dispose soft keyboard if another tab is visible
    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard so it does not stay over the next tab's content.
        Core.getInstance().hideKeyBoard();
    }

    @Override
    public int getLayoutId() {
        return R.layout.contact_add_edit_tabview;
    }

    public ContactItem getItem() {
        return contactItem;
    }

    /**
     * Returns true only when the contact was stored. The checks run in this order: connection,
     * non-empty name, non-empty SIP address, then a unique SIP address; each failure shows a
     * dialog and stores nothing.
     */
    public boolean save() {

        // nothing may be saved while the connection is down
        if (Core.getInstance().getConnectionManager().isConnectionDown()) {
            Log.d("myMMXtc", "Cannot save contact when connection is down");
            return false;
        }

        ContactItem item = contactItem;
        if (item == null) {
            // A new contact gets a fresh item here, but contactItem is set only after every check
            // has passed.
            item = new ContactItem();
        }

        TextView nameEdit = (TextView) activity.findViewById(R.id.edit_contact_name);
        TextView sipaddressEdit = (TextView) activity.findViewById(R.id.edit_contact_sipaddress);
        TextView quickdialEdit = (TextView) activity.findViewById(R.id.edit_contact_quick_dial);
        TextView urlEdit = (TextView) activity.findViewById(R.id.edit_contact_url);

        if (nameEdit.getText().toString().isEmpty()) {
            showConfirmationDialog(activity.getString(R.string.label_contact_alert_displayname),
                    activity.getString(R.string.button_ok), null, null, null);
            return false;
        }

        if (sipaddressEdit.getText().toString().isEmpty()) {
            showConfirmationDialog(activity.getString(R.string.label_contact_alert_sipaddress),
                    activity.getString(R.string.button_ok), null, null, null);
            return false;
        }

        String sipAddress = sipaddressEdit.getText().toString();
        // containsAddress returns -1 when no contact has the address. The check compares object
        // identity, so an edited contact that keeps its own address passes, while a new item with
        // an existing address is rejected.
        int index = Contacts.containsAddress(sipAddress);
        if (index != -1 && item != Contacts.getContact(index)) {
            // someone else has this sip address
            showConfirmationDialog(activity.getString(R.string.label_contact_alert_duplicate),
                    activity.getString(R.string.button_ok), null, null, null);
            return false;
        }

        item.setDisplayName(nameEdit.getText().toString());
        item.setSipAddress(sipAddress);
        item.setQuickDial(quickdialEdit.getText().toString());

        // The image is downloaded again and the URL stored only when the field differs from the
        // stored URL; a null stored URL with an empty field counts as a difference here.
        if (!urlEdit.getText().toString().equals(item.getImageUrl())) {
            String thumbUrl = urlEdit.getText().toString();
            new ImageList.ImageDownloader(thumbUrl, null).execute();
            item.setImageUrl(thumbUrl);
        }

        // The same add call is made for new and edited contacts.
        Contacts.add(item);

        enableSaveButton(false);
        // Comparing against the saved item makes isModified report no changes until the next edit.
        contactItem = item;
        setLabel(R.id.label_contact_add_edit_top_name, contactItem.getDisplayName());

        if (isTablet && swappedFrom instanceof BaseContactsTabView) {
            ((BaseContactsTabView) swappedFrom).refreshList(this);
        }

        return true;
    }

    public boolean isModified() {

        TextView nameEdit = (TextView) activity.findViewById(R.id.edit_contact_name);
        TextView sipaddressEdit = (TextView) activity.findViewById(R.id.edit_contact_sipaddress);
        TextView quickdialEdit = (TextView) activity.findViewById(R.id.edit_contact_quick_dial);
        TextView imageUrlEdit = (TextView) activity.findViewById(R.id.edit_contact_url);

        if (contactItem == null) {

            // For a new contact the form counts as modified when name, SIP address or image URL
            // has text; quick dial alone does not count.
            return (!nameEdit.getText().toString().isEmpty() ||
                    !sipaddressEdit.getText().toString().isEmpty() ||
                    !imageUrlEdit.getText().toString().isEmpty());
        } else {

            // These null checks only guard the edit branch; the new-contact branch above reads the
            // fields directly.
            if (nameEdit == null || sipaddressEdit == null || quickdialEdit == null || imageUrlEdit == null) {
                return false;
            }

            if (!isStringEqual(nameEdit.getText().toString(), contactItem.getDisplayName())) {
                return true;
            }

            if (!isStringEqual(sipaddressEdit.getText().toString(), contactItem.getSipAddress())) {
                return true;
            }

            if (!isStringEqual(quickdialEdit.getText().toString(), contactItem.getQuickDial())) {
                return true;
            }

            String imageText = imageUrlEdit.getText().toString();
            String itemImageUrl = contactItem.getImageUrl();

            // An empty image field counts as a change only when the stored URL is non-null and
            // non-empty; with a null stored URL it falls through to false.
            if (imageText == null || imageText.equals("")) {
                if (itemImageUrl != null) {
                    return !itemImageUrl.equals("");
                }
            } else if (!isStringEqual(imageUrlEdit.getText().toString(), contactItem.getImageUrl())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Treats null and the empty string as equal, for example ("", null) gives true; otherwise it
     * uses s1.equals. The callers here always pass field text as s1, which is never null.
     */
    private boolean isStringEqual(String s1, String s2) {

        if (s1 == null && s2 == null) {
            return true;
        } else if (s1 != null && s1.equals("") && s2 == null) {
            return true;
        } else if (s2 != null && s2.equals("") && s1 == null) {
            return true;
        } else {
            return s1.equals(s2);
        }
    }

    public void toggleFavorite() {

        // Only adding a favourite is limited: if the limit is reached and the contact is not yet a
        // favourite, an alert is shown and nothing changes, while removing is always allowed.
        // contactItem must not be null.
        if (!Contacts.canAddFavorite() && !contactItem.isFavorite()) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.label_contacts_favorites_limit_reached)).create();
            alertDialog.show();
        } else {
            contactItem.setFavorite(!contactItem.isFavorite());
        }

        // The icon is set from the resulting state in both branches, so it stays correct after a
        // refused toggle.
        if (contactItem.isFavorite()) {
            setImageResource(R.id.image_contact_add_edit_star, R.drawable.star_favorite);
        } else {
            setImageResource(R.id.image_contact_add_edit_star, R.drawable.star_none_favorite);
        }
    }

    public void returnToList() {
        // On tablets only a form opened from call history is replaced, by the "no item selected"
        // placeholder, after which the history list is updated; from any other view nothing
        // happens here.
        if (isTablet) {
            // user was editing contact in call history
            if (swappedFrom instanceof HistoryTabView) {
                HistoryTabView historyTabView = (HistoryTabView) swappedFrom;

                // swap back to "no item selected" view
                moveTo(new SimpleTabView(R.layout.tablet_default_item_view, activity.getString(R.string.label_history_no_item_selected)));

                historyTabView.updateListView();
            }
        } else {

            // On phones the screen swaps back to the previous view and then runs onDestroy to
            // dismiss dialogs and show the tab bar again; with no previous view nothing happens.
            if (swappedFrom != null) {
                swapTo(swappedFrom);
                onDestroy();
            }
        }
    }

    private void enableSaveButton(boolean enable) {

        AlphaAnimation alphaIn;

        // A fill-after alpha animation keeps the button at full opacity or at 0.25 to show whether
        // it is active; the 1 ms duration makes the change nearly instant.
        if (enable)
            alphaIn = new AlphaAnimation(1.0f, 1.0f);
        else
            alphaIn = new AlphaAnimation(0.25f, 0.25f);

        alphaIn.setDuration(1);
        alphaIn.setFillAfter(true);
        View save_button = activity.findViewById(R.id.btn_contact_save);
        save_button.startAnimation(alphaIn);
        // Disabling the button as well as dimming it makes sure clicks on a dimmed button do
        // nothing.
        activity.findViewById(R.id.btn_contact_save).setEnabled(enable);
    }

    private boolean back() {

        // With unsaved changes a prompt is shown and false is returned at once; "yes" saves and
        // leaves only if save succeeds, and "no" drops the changes and leaves.
        if (isModified()) {

            showConfirmationDialog(activity.getString(R.string.label_contact_alert_unsaved),
                    activity.getString(R.string.button_yes), activity.getString(R.string.button_no),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (save()) {
                                returnToList();
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            returnToList();
                        }
                    });
            return false;
        }

        // With no changes it returns to the list at once and reports true.
        returnToList();
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Forwards the back key to back, so its return value tells the caller whether the form was
        // left right away or a prompt was shown.
        return back();
    }

}
