/*
 * Shows the call history as a sectioned list. Each row gives the name or address, start time and
 * duration, a direction icon and, when messages were exchanged, a short text preview. Listeners
 * for history events are registered in onCreate and onResume and removed in onPause, and each of
 * these events reloads the list. Create and resume also clear missed calls and refresh the main
 * tab icons. Rows call the address when tapped, offer an add-contact button for unknown addresses,
 * and open the saved chat either in a detail sub-tab when one exists or in place of the list.
 */
package se.dalnetro.mymmxtc.tabview;

import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.CallHistory;
import se.dalnetro.mymmxtc.base.CallLogItem;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.EventListener;
import se.dalnetro.mymmxtc.base.EventManager;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.base.SectionedListItem;

public class HistoryTabView extends SectionListBaseTabView
{
	/**
	 * When true the list is the compact one embedded in the tablet dialer: no text previews, no
	 * add-contact button, and an arrow on every row.
	 */
	private boolean isLimited = false;

	/**
	 * Kept as fields so the same instances can be removed in onPause.
	 */
	private EventListener historyTextRemovedListener, historyItemAddedListener;
	
	public HistoryTabView(boolean isLimited)
	{
		super();
		this.isLimited = isLimited;
	}
	
	public HistoryTabView()
	{
		super();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.historyTextRemovedListener = new EventListener("historyTextRemoved")
		{
			@Override
			public void onEvent()
			{
				updateListView();
			}
		};
		this.historyItemAddedListener = new EventListener("newHistoryItem")
		{
			@Override
			public void onEvent()
			{
				updateListView();
			}
		};
		EventManager.addListener(this.historyTextRemovedListener);
		EventManager.addListener(this.historyItemAddedListener);
		
		// Missed calls are cleared before the tab icons are updated, so the icons reflect the
		// cleared count.
		CallHistory.clearMissedCalls();
		Core.getInstance().updateMainTabIcons();

		// Set before the first updateListView call below, which fills this list.
		setListResourceId(R.id.list_sectioned_list);
		
		updateListView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Re-registers the listeners removed in onPause; changes made while paused are picked up
		// by the refresh that follows.
		EventManager.addListener(this.historyTextRemovedListener);
		EventManager.addListener(this.historyItemAddedListener);

		updateListView();
		CallHistory.clearMissedCalls();
		
		Core.getInstance().updateMainTabIcons();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		EventManager.removeListener(this.historyTextRemovedListener);
		EventManager.removeListener(this.historyItemAddedListener);
	}
	
	/**
	 * On layouts with a detail pane, hides that pane and creates its sub-tab once, holding a "no
	 * item selected" placeholder. It then hands the full call-history list and the row layout to
	 * the base class.
	 */
	public void updateListView()
	{
		if (activity.findViewById(R.id.sectioned_list_subtab) != null)
		{
			activity.findViewById(R.id.sectioned_list_subtab).setVisibility(View.GONE);
			
			// subTab survives later calls, so the placeholder is built only the first time.
			if (subTab == null)
			{
				subTab = new TabView(activity, activity.findViewById(R.id.sectioned_list_item_display), tab);
				BaseTabView baseTabView = new SimpleTabView(R.layout.tablet_default_item_view, activity.getString(R.string.label_history_no_item_selected));
				swapTo(subTab, baseTabView);
			}
		}

		super.updateListView(Core.getInstance().getCallHistoryList(), R.layout.history_item);
	}

	public void onCallAborted()
	{
		updateListView();
	}

	@Override
	public View getListItemView(SectionedListItem sectionedItem, int position, View view)
	{
		// The row's index points into Core's call-history list, the same list given to the base
		// class in updateListView.
		final CallLogItem item = Core.getInstance().getCallHistoryListItem(sectionedItem.getIndex());
		final ImageView imageView = (ImageView)view.findViewById(R.id.image_history_item_image);
		final ImageView overlayImage = (ImageView)view.findViewById(R.id.image_history_item_image_overlay);
		// Opens the add-contact view with this entry's SIP and display address; whether the button
		// is shown is decided further down.
		View addButton = view.findViewById(R.id.btn_history_item_add);
		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				switchToAddContact(item.getSipAddress(), item.getDisplayAddress());
			}
		});

		if (item.hasText() && !isLimited)
		{
			final View historyItemTextPreview = view.findViewById(R.id.history_item_text_preview);
			TextView incomingTextLabel = (TextView)view.findViewById(R.id.label_history_text_preview_in);
			TextView outgoingTextLabel = (TextView)view.findViewById(R.id.label_history_text_preview_out);
			
			historyItemTextPreview.setVisibility(View.VISIBLE);
			
			// Each preview keeps at most the first 40 characters, turns newlines into spaces and
			// adds "..." whenever any text remains, even if nothing was cut. For example,
			// "Hi\nthere" becomes "Hi there...", and an empty side stays empty.
			String previewIncomingText = item.getIncomingText().length() > 40 ? item.getIncomingText().toString().substring(0, 40) : item.getIncomingText().toString();
			previewIncomingText = previewIncomingText.replaceAll("\\n", " ");
			previewIncomingText = previewIncomingText.length() > 0 ? (previewIncomingText + "...") : previewIncomingText;
			
			String previewOutgoingText = item.getOutgoingText().length() > 40 ? item.getOutgoingText().toString().substring(0, 40) : item.getOutgoingText().toString();
			previewOutgoingText = previewOutgoingText.replaceAll("\\n", " ");
			previewOutgoingText = previewOutgoingText.length() > 0 ? (previewOutgoingText + "...") : previewOutgoingText;
			
			incomingTextLabel.setText(previewIncomingText);
			outgoingTextLabel.setText(previewOutgoingText);
			historyItemTextPreview.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// With a detail pane the chat opens there and the pane is made visible;
					// otherwise the chat replaces this whole tab.
					if (subTab != null)
					{
						setViewVisibility(R.id.sectioned_list_subtab, View.VISIBLE);
						swapTo(subTab, new SavedChatTabView(item));
					}
					else
					{
						swapTo(new SavedChatTabView(item));
					}
				}
			});
			
			historyItemTextPreview.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// White highlight while pressed; returning false lets the click listener above
					// still fire.
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						historyItemTextPreview.setBackgroundColor(Color.WHITE);
					}
					else if (event.getAction() == MotionEvent.ACTION_UP ||
							 event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						historyItemTextPreview.setBackgroundResource(R.drawable.history_background);
					}
					return false;
				}
			});
		}
		else
		{
			view.findViewById(R.id.history_item_text_preview).setVisibility(View.GONE);
		}

		// Tapping either the picture or the address area calls this entry's address.
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View clickedView)
			{
				if (item != null)
				{
					call(item.getSipAddress());
				}
			}

		});
		
		final View infoContainer = view.findViewById(R.id.history_item_address_container);
		infoContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (item != null)
				{
					call(item.getSipAddress());
				}
			}
			
		});
				
		String itemTitle = item.getDisplayAddress();
		String infoText;
		
		// Index of a contact with this address, or -1 if there is none. A known contact hides the
		// add button and shows the arrow, and limited mode does the same for every row.
		int index = Contacts.containsAddress(item.getSipAddress());

		addButton.setVisibility((isLimited || index > -1) ? View.GONE : View.VISIBLE);
		View arrow = view.findViewById(R.id.image_history_item_arrow);
		if (arrow != null)
		{
			if (isLimited || index > -1)
			{
				arrow.setVisibility(View.VISIBLE);
			}
			else
			{
				arrow.setVisibility(View.GONE);
			}
		}
		
		if (index > -1)
		{
			// For a known contact its display name replaces the address as the title, and its
			// picture is loaded when it has a non-empty URL.
			final ContactItem contactItem = Core.getInstance().getContactsListItem(index);
			itemTitle = contactItem.getDisplayName();				

			if (contactItem.getImageUrl() != null && !contactItem.getImageUrl().isEmpty())
			{
				try
				{
					ImageList.downloadImage(contactItem.getImageUrl(), imageView);
				}
				catch (Exception e)
				{
					Log.w("myMMXtc", "Caught exception when displaying image '" + contactItem.getImageUrl() + "' on history item '" + item.getSipAddress() + "'");				
				}
			}
			else
			{
				imageView.setImageResource(R.drawable.contact_default);
			}				
		}
		else
		{
			imageView.setImageResource(R.drawable.contact_default);
		}

		TextView itemTitleView = (TextView)view.findViewById(R.id.label_history_subheader_text);
		TextView itemInfoView = (TextView)view.findViewById(R.id.label_history_item_info);

		itemTitleView.setText(itemTitle);
		
		String itemTime = dateFormat.format(new Date(item.getStartTime()));
		String itemDuration = durationFormat.format(item.getDuration());
		// The info line reads as the start time followed by the duration in parentheses, each in
		// the base class's formats.
		infoText = itemTime + " (" + itemDuration + ")";
		itemInfoView.setText(infoText);
		
		switch (item.getDirection())
		{
			case CallLogItem.DIRECTION_OUTGOING:
			{
				overlayImage.setImageResource(R.drawable.history_outgoing_call);
				break;
			}
			case CallLogItem.DIRECTION_INCOMING:
			{
				overlayImage.setImageResource(R.drawable.history_incoming_call);
				break;
			}
			default: // missed
			{
				overlayImage.setImageResource(R.drawable.history_missed_call);
				break;
			}
		}
		
		// On API 16 and up, the picture, the overlay, the address area and a visible arrow are
		// hidden from accessibility services together with their children. This leaves the one
		// description built below on the row's left part.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
			overlayImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
			infoContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
			
			if (arrow != null && arrow.getVisibility() == View.VISIBLE)
			{
				arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
			}
		}
		
		String infoContentDescriptionText;
		// Fills the template for the call's direction by replacing $DISPLAY_ADDRESS, $START_TIME
		// and $DURATION with the same title, time and duration shown on screen. Any direction
		// other than outgoing or incoming uses the missed template.
		switch (item.getDirection())
		{
			case CallLogItem.DIRECTION_OUTGOING:
			{
				infoContentDescriptionText = activity.getString(R.string.history_item_outgoing_accessibility_text)
					.replace("$DISPLAY_ADDRESS", itemTitle)
					.replace("$START_TIME", itemTime)
					.replace("$DURATION", itemDuration);
				break;
			}
			case CallLogItem.DIRECTION_INCOMING:
			{
				infoContentDescriptionText = activity.getString(R.string.history_item_incoming_accessibility_text)
					.replace("$DISPLAY_ADDRESS", itemTitle)
					.replace("$START_TIME", itemTime)
					.replace("$DURATION", itemDuration);
				break;
			}
			default: // missed
			{
				infoContentDescriptionText = activity.getString(R.string.history_item_missed_accessibility_text)
					.replace("$DISPLAY_ADDRESS", itemTitle)
					.replace("$START_TIME", itemTime)
					.replace("$DURATION", itemDuration);
				break;
			}
		}
		view.findViewById(R.id.list_item_left_part).setContentDescription(infoContentDescriptionText);

		return view;
	}	
	
	/**
	 * Uses the same index space as getListItemView, an index into Core's call-history list, and
	 * returns that entry's start time.
	 */
	@Override
	public long getItemDate(int index)
	{
		return Core.getInstance().getCallHistoryList().get(index).getStartTime();
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.sectioned_list_tabview;		
	}
}
