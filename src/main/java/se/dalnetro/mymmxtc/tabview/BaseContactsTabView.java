/*
 * Shows a contacts list built from Core, with an all-contacts tab, a service-contacts tab, a text
 * search and an add button. refreshList builds the list, stores it in contacts and binds it to a
 * ContactsListAdapter, whose rows are filled by presentItem; tapping a row goes through
 * ShowContact to enterContact, which opens a ContactAddEditTabView. When the layout has a detail
 * pane, subTab is set, the editor opens there and the chosen row is highlighted through
 * selectedIndex. createSearchField needs refreshList to have run first, since it takes the list at
 * that moment.
 */
package se.dalnetro.mymmxtc.tabview;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.base.ListBaseAdapter;
import se.dalnetro.mymmxtc.base.SearchComparator;
import se.dalnetro.mymmxtc.base.SearchField;

public class BaseContactsTabView extends BaseTabView {

	/**
	 * Last non-null list given to refreshList; null until the first such refresh.
	 */
	List<ContactItem> contacts;
	SearchField<ContactItem> searchField;
	/**
	 * Editor shown in the pane; ShowContact asks about unsaved changes only while this is set.
	 */
	ContactAddEditTabView currentView;

	/**
	 * Adapter position to highlight; -1 highlights no row.
	 */
	int selectedIndex = -1;
	/**
	 * Chooses in createList between all contacts minus service contacts (true) and service
	 * contacts only (false).
	 */
	boolean showAllContactsList = true;

	@Override
	public void onCreate() {
		super.onCreate();

		// With a bound service the tabs are hidden and createList always returns the service
		// contacts.
		if (Core.getInstance().isServiceBound())
		{
			activity.findViewById(R.id.contacts_favorites_view).setVisibility(View.GONE);
			activity.findViewById(R.id.image_contacts_all).setVisibility(View.GONE);
			activity.findViewById(R.id.view_contacts_tabs).setVisibility(View.GONE);
		}
		else
		{
			activity.findViewById(R.id.contacts_favorites_view).setVisibility(View.GONE);
			activity.findViewById(R.id.image_contacts_all).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectAllContactsButton();
					refreshList();
					// Gives the search field the new list so searches filter the all-contacts list
					// rather than the previous one.
					searchField.setList(getList());
					selectDefault();
				}
			});
	
			activity.findViewById(R.id.image_contacts_services).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectServiceContactsButton();
					refreshList();
					selectDefault();
				}
			});
		}
		// Every start is on the service tab, which sets showAllContactsList to false before the
		// first refreshList.
		selectServiceContactsButton();
		// The pane exists only if the id is non-negative and the layout contains that view; it
		// starts with a no-contact-selected placeholder.
		if (getSubTabId() >= 0 && activity.findViewById(getSubTabId()) != null)
		{
			subTab = new TabView(activity, activity.findViewById(getSubTabId()), tab);
			swapTo(subTab, new SimpleTabView(R.layout.tablet_default_item_view, activity.getString(R.string.label_contacts_no_contact_selected) ));
		}
		final BaseContactsTabView self = this;
		activity.findViewById(R.id.btn_contacts_base_add_contcat).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (subTab != null)
            	{
					// Clearing the selection and redrawing removes the row highlight before the
					// blank editor opens in the pane.
					self.selectedIndex = -1;
					ListView lv = (ListView) activity.findViewById(R.id.list_contacts_base_list);
					if (lv != null)
						lv.invalidateViews();
            		// A new contact has no item and two empty strings; the last argument tells the
            		// editor whether it sits in the pane.
            		swapTo(subTab, new ContactAddEditTabView(null, new String[] {"",""}, true));
            	}
            	else
            		swapTo(new ContactAddEditTabView(null, new String[] {"",""}, false));
			}
		});
		refreshList();
		// Must follow refreshList so the search field starts with the built list.
		createSearchField();
		// Search and add stay hidden on the service tab; selectAllContactsButton shows them.
		setViewVisibility(R.id.edit_contacts_base_search, View.GONE);
		setViewVisibility(R.id.btn_contacts_base_add_contcat, View.GONE);
		selectDefault();
	}

	private void selectServiceContactsButton()
	{
		showAllContactsList = false;
		((ImageView)(activity.findViewById(R.id.image_contacts_services))).setImageResource(R.drawable.tab_button_selected);
		((TextView)(activity.findViewById(R.id.label_contacts_services))).setTextColor(activity.getResources().getColor(R.color.tab_text_color_selected));

		setViewVisibility(R.id.edit_contacts_base_search, View.GONE);
		setViewVisibility(R.id.btn_contacts_base_add_contcat, View.GONE);

		((ImageView)(activity.findViewById(R.id.image_contacts_all))).setImageResource(R.drawable.tab_button_background);
		((TextView)(activity.findViewById(R.id.label_contacts_contacts))).setTextColor(activity.getResources().getColor(R.color.tab_text_color));
	}

	private void selectAllContactsButton()
	{
		showAllContactsList = true;
		((ImageView)(activity.findViewById(R.id.image_contacts_all))).setImageResource(R.drawable.tab_button_selected);
		((TextView)(activity.findViewById(R.id.label_contacts_contacts))).setTextColor(activity.getResources().getColor(R.color.tab_text_color_selected));
		
		setViewVisibility(R.id.edit_contacts_base_search, View.VISIBLE);
		setViewVisibility(R.id.btn_contacts_base_add_contcat, View.VISIBLE);

		((ImageView)(activity.findViewById(R.id.image_contacts_services))).setImageResource(R.drawable.tab_button_background);
		((TextView)(activity.findViewById(R.id.label_contacts_services))).setTextColor(activity.getResources().getColor(R.color.tab_text_color));
	}

	@Override
	public void onResume() {
		super.onResume();
		if (subTab != null)
		{
			// Resuming always resets the pane to the placeholder, dropping any open editor.
			swapTo(subTab, new SimpleTabView(R.layout.tablet_default_item_view, activity.getString(R.string.label_contacts_no_contact_selected) ));
		}
		EditText editText = (EditText)activity.findViewById(R.id.edit_contacts_base_search);
		if (editText != null)
			editText.setText("");
		refreshList();
		searchField.setList(getList());
		selectDefault();
	}

	public void selectDefault()
	{
		// Cleared first so ShowContact opens the first contact without the unsaved-changes prompt.
		currentView = null;
		if (Core.getInstance().isTablet() && getList() != null)
		{
			if (getList().size() > 0)
				ShowContact(getList().get(0), 0);
		}
	}
	
	public List<ContactItem> createList() 
	{
		if (Core.getInstance().isServiceBound())
			return Core.getInstance().getServiceContacts();
		
		if (showAllContactsList)
		{
			List<ContactItem> list = new ArrayList<ContactItem>();
			// Copies Core's list so removeAll changes only the copy; service contacts are removed
			// by equals, so four contacts with one service contact leave three.
			list.addAll(Core.getInstance().getContactsList());
			list.removeAll(Core.getInstance().getServiceContacts());
			return list;
		}
		else
			return Core.getInstance().getServiceContacts();
				
	}

	public List<ContactItem> getList() {
		return contacts;
	}

	private void createSearchField() {
		EditText editText = (EditText)activity.findViewById(R.id.edit_contacts_base_search);
		searchField = new SearchField<ContactItem>(editText, getList(), new SearchComparator<ContactItem>() {
			
			@Override
			public boolean matchesSearch(String search, ContactItem item) {
				// Case-insensitive substring match on display name or SIP address; an empty search
				// matches every item.
				String sLower = search.toLowerCase();
				if (item.getDisplayName().toLowerCase().contains(sLower))
					return true;
				if (item.getSipAddress().toLowerCase().contains(sLower))
					return true;
				return false;
			}
			
			@Override
			public void onSearchComplete(List<ContactItem> result) {
				ListView lv = (ListView) activity.findViewById(getListId());
				if (lv != null)
				{
					// The results get a fresh adapter, and selectedIndex is then compared with
					// positions in this filtered list.
					lv.setAdapter(new ContactsListAdapter(activity, getListItemId(), result));
				}
			}
		});
	}

	public void presentItem(final int index, final ContactItem item, View v, ViewGroup parent) {
		if (item != null) {
			ImageView imageView;
			imageView = (ImageView) v.findViewById(R.id.image_contacts_item_image);
			// With no image URL the row keeps the default picture set in getItemView.
			if (item.getImageUrl()!= null && !item.getImageUrl().isEmpty())
			{
				ImageList.downloadImage(item.getImageUrl(), imageView);
			}
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The index is the adapter position, stored as selectedIndex for the
					// highlight.
					ShowContact(item, index);
				}
			});
			v.findViewById(R.id.contacts_item_body).setContentDescription(item.getDisplayName());
	
			TextView textView = (TextView) v.findViewById(R.id.label_contacts_item_name);
			textView.setText(item.getDisplayName());
			textView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ShowContact(item, index);
				}
			});

			ImageButton callImage = (ImageButton)v.findViewById(R.id.image_contacts_item_call);
			callImage.setContentDescription(activity.getString(R.string.button_contact_call_accessability_text) + " " + item.getDisplayName());
			callImage.setVisibility(View.VISIBLE);
			callImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					call(item.getSipAddress());
				}
			});

			ImageView imageFav = (ImageView)v.findViewById(R.id.image_contacts_item_favorite);
			if (item.isFavorite())
			{
				imageFav.setVisibility(View.VISIBLE);
				imageFav.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ShowContact(item, index);
					}
				});
			}
			else
				imageFav.setVisibility(View.GONE);
		}
	}

	public void ShowContact(final ContactItem item, int index) {
		// Set before any prompt, so selectedIndex changes whatever the user answers.
		selectedIndex = index;
		if (Core.getInstance().isTablet())
		{
			// Only on tablets with a modified editor: Yes opens the tapped contact only if save
			// returns true; No opens it and drops the edits.
			if (currentView != null && currentView.isModified())
			{
				showConfirmationDialog(activity.getString(R.string.label_contact_alert_unsaved),
									   activity.getString(R.string.button_yes),
									   activity.getString(R.string.button_no),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentView.save())
								enterContact(item);
						}
					},
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							enterContact(item);
						}
					});
				return;
			}
		}
		enterContact(item);
	}

	public void enterContact(ContactItem item)
	{
		// The third argument is true when the editor goes into the pane.
		currentView = new ContactAddEditTabView(item, null, subTab != null);
		if (subTab != null)
		{
			ListView lv = (ListView) activity.findViewById(getListId());
			swapTo(subTab, currentView);
			// Redrawing applies the highlight for the new selectedIndex.
			if (lv != null)
				lv.invalidateViews();
		}
		else
			swapTo(currentView);
	}
	public class ContactsListAdapter extends ListBaseAdapter {
		public ContactsListAdapter(Context context, int listItemId, List list) {
			super(context, listItemId, list);
		}

		@Override
		public View getItemView(int position, View v, ViewGroup parent) {
			if (getListItemImageId() >= 0)
			{
				ImageView image = (ImageView)v.findViewById(getListItemImageId());
				// Reset before presentItem so a recycled row does not keep the previous contact's
				// picture.
				if (image != null)
					image.setImageResource(R.drawable.contact_default);
			}
			if (getListItemBackgroundId() >= 0)
			{
				View backgound = (View)v.findViewById(getListItemBackgroundId());
				if (backgound != null)
				{
					// Highlights only in pane mode; without a pane every row uses the plain
					// background.
					if (position == selectedIndex && subTab != null)
						backgound.setBackgroundResource(R.drawable.list_item_selected_background);
					else
						backgound.setBackgroundResource(R.drawable.list_item_background);
				}
			}
			presentItem(position, (ContactItem) getItem(position), v, parent);
			return v;
		}
	}

	public int getEmptyLabelId()
	{
		return R.id.label_contacts_base_empty;
	}
	
	public void refreshList()
	{
		// Runs only when both list ids are non-negative; clears the editor reference and the
		// selection.
		if (getListId() >= 0 && getListItemId() >= 0)
		{
			currentView = null;
			refreshList(createList(), -1);
		}
	}
	
	public void refreshList(ContactAddEditTabView sender)
	{
		if (getListId() >= 0 && getListItemId() >= 0)
		{
			currentView = sender;
			int index = 0;
			
			// Finds the sender's item in the previous contacts list by equals and uses that index
			// in the new list; with no match the count runs to the end, so three contacts give
			// index 3, which matches no row.
			if (sender != null && sender.getItem() != null)
			{
				index = 0;
				for(ContactItem item:contacts)
				{
					if (item.equals(sender.getItem()))
						break;
					index++;							
				}
			}
			else
				index = -1;
			refreshList(createList(), index);
		}
	}
	public void refreshList(List<ContactItem> list, int index) {
		selectedIndex = index;
		// A null list keeps the old contacts and adapter, but the empty label is still shown
		// below.
		if (list != null)
		{
			contacts = list;
			ListView lv = (ListView) activity.findViewById(getListId());
			if (lv != null)
			{
				lv.setAdapter(new ContactsListAdapter(activity, getListItemId(),
						list));
			}
		}
		// A null or empty list hides the list and shows the empty label; otherwise the reverse.
		if (list == null || list.size() == 0)
		{
			setViewVisibility(R.id.list_contacts_base_list, View.GONE);
			setViewVisibility(getEmptyLabelId(), View.VISIBLE);
		}
		else
		{
			setViewVisibility(R.id.list_contacts_base_list, View.VISIBLE);
			setViewVisibility(getEmptyLabelId(), View.GONE);
		}
	}
	@Override
	public int getLayoutId() {
		return R.layout.contacts_base_tabview;
	}

	public int getListId() {
		return R.id.list_contacts_base_list;
	}

	public int getListItemId() {
		return R.layout.contacts_item;
	}

	public int getListItemBackgroundId() {
		return R.id.contacts_item_body;
	}

	public int getListItemImageId() {
		return R.id.image_contacts_item_image;
	}

	public int getSubTabId() {
		return R.id.contacts_base_contact_display;
	}

}
