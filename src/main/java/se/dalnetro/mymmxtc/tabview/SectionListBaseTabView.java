package se.dalnetro.mymmxtc.tabview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ListBaseAdapter;
import se.dalnetro.mymmxtc.base.SectionedListItem;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

/**
 * Base class for functionality for tab:s displaying lists containing labels
 * separating items on the list into date sections.
 */
abstract public class SectionListBaseTabView extends BaseTabView
{
	/**
	 * Resource id of the ListView that updateListView fills; it stays 0 until a subclass sets it,
	 * and then updateListView finds no list and returns.
	 */
	public int getListResourceId()
	{
		return listResourceId;
	}

	public void setListResourceId(int listResourceId)
	{
		this.listResourceId = listResourceId;
	}

	/**
	 * Rebuilds the list from itemsList, grouped newest first under the today, yesterday, last week
	 * and earlier headers. itemsList itself is never reordered, so subclasses can keep using its
	 * indices.
	 */
	public void updateListView(List itemsList, int itemLayoutResourceId)
    {
		ListView l = (ListView)activity.findViewById(getListResourceId());
		if (l == null)
			return;
		
		//In order to update touch and tap states on list elements when
		//swiping over them on the list.
		l.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					handleTouch(v, event);
					// Returning false leaves the event unconsumed, so the ListView still handles
					// clicks and scrolling.
					return false; //trigger click event as normal
				}
			});
    			
		// A null or empty list shows the empty label instead, but an empty adapter is still set
		// below.
		if (itemsList == null || itemsList.size() == 0)
		{
    		setViewVisibility(getListResourceId(), View.GONE);
    		setViewVisibility(R.id.label_list_empty, View.VISIBLE);
		}
		else
		{
			setViewVisibility(getListResourceId(), View.VISIBLE);
			setViewVisibility(R.id.label_list_empty, View.GONE);
		}
		
		//Structure list items and dividers into the list.
		
		//First create a list of all list items in order to sort them on date. Needed
		//since we do not know the order of items in the itemsList, which should not
		//be changed since we want indices of items in the itemsList to connect them with
		//items in this list.
		List listItems = new ArrayList();
		if (itemsList != null)
		{
			for (int i = 0; i < itemsList.size(); i++)
			{
				long date = getItemDate(i);
				listItems.add(new InternalListItem(date, i));
			}
		}
		// Sorts newest first. Collections.sort is stable, so items with equal timestamps keep
		// their itemsList order.
		Collections.sort(listItems, new Comparator<InternalListItem>()
			{
				public int compare(InternalListItem first, InternalListItem second)
				{
					if (first.getTimestamp() < second.getTimestamp())
						return 1;
					else if (first.getTimestamp() > second.getTimestamp())
						return -1;
					else
						return 0;
				}
			});
		
		//Initiate labels for date list sections.
		
		ListLabel [] labels = { 
			new ListLabel(activity.getString(R.string.label_list_section_today)),
			new ListLabel(activity.getString(R.string.label_list_section_yesterday)),
			new ListLabel(activity.getString(R.string.label_list_section_last_week)),
			new ListLabel(activity.getString(R.string.label_list_section_earlier))};
		
		//Create the list to send to the adapter together with labels to structure it.
		List listItemsWithDividers = new ArrayList();
		
		//Find current date.
		long nowTime = System.currentTimeMillis();
		// One "now" is used for every item, so all items fall into sections against the same
		// moment.
		Date now = new Date(nowTime);
		
		//Iterate through all list items, sorted newest first, and divide and format
		//them into date formated sections. Add header items to the list as well.
		for (int i = 0; i < listItems.size(); i++)
		{
			InternalListItem listItem = (InternalListItem)listItems.get(i);
			Date then = new Date(listItem.getTimestamp());
			// A timestamp later than now gives 0 days and lands under today.
			int days = daysBetween(then, now);
			// Day counts only grow down the sorted list and getIndex never goes back to a lower
			// index, so each section is contiguous. That lets each label be added once.
			int index = getIndex(days);
			
			//Add a header item to begin new date section.
			if (!labels[index].isAdded())
			{
				// An index of -1 marks a header row. getItemView tests for a negative index.
				listItemsWithDividers.add(new SectionedListItem(labels[index].getLabel(), -1));
				labels[index].setAdded(true);
				
				//Mark the previous item to be the last of its date section.
				if (listItemsWithDividers.size() > 2)
					((SectionedListItem)listItemsWithDividers.get(listItemsWithDividers.size()-2)).setLastItemInSection();
			}
			
			//Add list item from the sorted listItems-list with index where to find the actual object in
			//the itemsList.
			listItemsWithDividers.add(new SectionedListItem(null, listItem.getIndexInActualList()));
		}
		
		//Assign adapter and show list.
		
		ListView listView = ((ListView)activity.findViewById(getListResourceId()));
		// Item layouts draw their own separators (section_default_divider), so the ListView's
		// divider is switched off.
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setAdapter(new SubListAdapter(activity, itemLayoutResourceId, listItemsWithDividers));
    }

	/**
	 * Midnight of the date in the default time zone.
	 */
	private Calendar getDatePart(Date date)
	{
	    Calendar cal = Calendar.getInstance();       // get calendar instance
	    cal.setTime(date);   
	    cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
	    cal.set(Calendar.MINUTE, 0);                 // set minute in hour
	    cal.set(Calendar.SECOND, 0);                 // set second in minute
	    cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second
	    return cal;								     // return the date part
	}
	
	//Find the number of days between two Dates ignoring times. Returns
	//0 for the same date, 1 for one day interval and so on.
	private int daysBetween(Date d1, Date d2){
	    Calendar date1 = getDatePart(d1);
	    Calendar date2 = getDatePart(d2);
	    int count = 0;
	    while (date1.before(date2))
	    {
	        date1.add(Calendar.DATE, 1);
	        count++;
	    }
	    return count;
	}
	
	//Determine date division indices for date categories with the following meanings:
	//0 = today, 1 = yesterday, 2 = last week, 3 = older
	private int getIndex(int days)
	{
		// DAY_OF_WEEK runs from 1 (Sunday) to 7. On a Thursday (5), 3 days gives 5-3=2 > 0, so
		// index 2. 5 days gives 0, so index 3.
		if (days < 2)
			return days;
		else
		{
			//Check if the interval is within the current week.
			Calendar calendar = Calendar.getInstance();
			int day = calendar.get(Calendar.DAY_OF_WEEK);
			if (day - days > 0)
				return 2;
			else
				return 3;
		}	
	}

	/**
	 * listItemViewIndex is an index into itemsList, not a row position.
	 */
	public abstract long getItemDate(int listItemViewIndex);
	public abstract View getListItemView(SectionedListItem listItem, int listItemViewIndex, View listItemView);
	public void handleTouch(View v, MotionEvent motionEvent) {}

	//Class for labels in section dividers.
	class ListLabel
	{
		private String label;
		private boolean added = false;
		
		public ListLabel(String label)
		{
			super();
			
			setLabel(label);
		}

		public boolean isAdded()
		{
			return added;
		}

		public void setAdded(boolean added)
		{
			this.added = added;
		}

		public String getLabel()
		{
			return label;
		}

		public void setLabel(String label)
		{
			this.label = label;
		}
	}
	
	//Internal class used while sorting list items.
	//Holds date and index of item in the actual list.
	class InternalListItem
	{
		private long timestamp;
		private int indexInActualList;
		
		public InternalListItem(long timestamp, int indexInActualList)
		{
			super();
			this.timestamp = timestamp;
			this.indexInActualList = indexInActualList;
		}

		public long getTimestamp()
		{
			return timestamp;
		}

		public int getIndexInActualList()
		{
			return indexInActualList;
		}
	}
	
    /**
     * Adapter showing either a section divider or a list item view for each
     * sectioned list item.
     */
    public class SubListAdapter extends ListBaseAdapter
    {    	
    	public SubListAdapter(Context context, int itemsLayoutResource, List<SectionedListItem> items)
    	{
    		super(context, itemsLayoutResource, items);
    		
    		Locale locale = myMMXtcApplication.getContext().getResources().getConfiguration().locale;
			// dateFormat shows the item's time in the local zone.
			dateFormat = new SimpleDateFormat(activity.getString(R.string.date_format) 
					+ " " + activity.getString(R.string.section_time_format), locale);
			durationFormat = new SimpleDateFormat(activity.getString(R.string.duration_format), locale);
			dateFormat.setTimeZone(TimeZone.getDefault());
			// In GMT, a duration held as milliseconds formats without a local zone offset, so
			// 90000 ms reads as 1 minute 30 seconds.
			durationFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    	}
    	
        public View getItemView(final int position, View view, ViewGroup parent) 
        {
        	// Only fills in a view that is passed in; with a null view it returns null.
        	if (view == null)
        		return null;

        	SectionedListItem listItem = (SectionedListItem)list.get(position);
        	
        	//If list item is for a dividing section, show that part of the item view.
        	if (listItem.getIndex() < 0)
        	{
        		TextView dividerLabel = (TextView)view.findViewById(R.id.label_section_divider);
        		dividerLabel.setText(listItem.getDividerLabel());
        		dividerLabel.setVisibility(View.VISIBLE);
            	view.findViewById(R.id.section_divider).setVisibility(View.VISIBLE);
            	view.findViewById(R.id.section_default_divider).setVisibility(View.GONE);
        		view.findViewById(R.id.list_item).setVisibility(View.GONE);
            	
            	if (view.findViewById(R.id.history_item_text_preview) != null) //only for history item
            		view.findViewById(R.id.history_item_text_preview).setVisibility(View.GONE);
        	}
        	else //Otherwise show list item view content
        	{
        		view.findViewById(R.id.section_divider).setVisibility(View.GONE);
            	view.findViewById(R.id.list_item).setVisibility(View.VISIBLE);
            	// The last item of a section hides its bottom divider, so the next header follows
            	// without an extra line.
            	if (!listItem.isLastItemInSection())
            		view.findViewById(R.id.section_default_divider).setVisibility(View.VISIBLE);
            	else
            		view.findViewById(R.id.section_default_divider).setVisibility(View.GONE);
            	
        		// position counts header rows; the item's itemsList index is listItem.getIndex().
        		view = getListItemView(listItem, position, view);
        	}
            
        	return view;
        } 
    }
    
	private int listResourceId = 0;
	
	protected SimpleDateFormat dateFormat = null;
	protected SimpleDateFormat durationFormat = null;
	
	//Go to add contact in subtab if possible.
	protected void switchToAddContact(String address, String labelToSelect)
	{
		//Make sure to remove unwanted prefixes from address.
		address = Core.trimAddressPrefix(address);
		
		//Switch to add contact directly in subtab if possible, 
		//otherwise open in main tab.
		if (subTab != null)
		{
			setViewVisibility(R.id.sectioned_list_subtab, View.VISIBLE);
			// The String[] order is label, then address. The boolean is true only when opening
			// inside the subtab.
			swapTo(subTab, new ContactAddEditTabView(null, new String[] {labelToSelect, address}, true));
		}
		else
		{
			swapTo(new ContactAddEditTabView(null, new String[] {labelToSelect, address}, false));
		}
	}
}
