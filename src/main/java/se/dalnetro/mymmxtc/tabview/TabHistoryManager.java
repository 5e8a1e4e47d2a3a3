/*
 * Keeps one saved selection for the top tab row and one for its sub-tab row in static fields, and
 * replays them onto a rebuilt TabView. Each save replaces the earlier entry. rebuild applies the
 * top entry first, because the sub-tab row comes from the view that entry activates. A sub-tab
 * entry with no top entry is ignored.
 */
package se.dalnetro.mymmxtc.tabview;

public class TabHistoryManager
{
	private static TabHistory history;
	private static TabHistory subTabHistory;
	
	public static boolean haveHistory()
	{
		return history != null;
	}
	
	public static void clear()
	{
		history = null;
		subTabHistory = null;
	}
	
	public static void save(int buttonIndex, BaseTabView swappedTo)
	{
		history = new TabHistory(buttonIndex,swappedTo);
	}

	public static void saveSubTab(int buttonIndex, BaseTabView swappedTo)
	{
		subTabHistory = new TabHistory(buttonIndex,swappedTo);
	}
	
	public static void rebuild(TabView tab)
	{
		if (history != null)
		{
			applyHistory(history,tab);
			if (subTabHistory != null)
				applyHistory(subTabHistory,tab.getActiveView().getSubTab());
		}
	}

	private static void applyHistory(TabHistory history, TabView tab)
	{
		if (tab != null)
		{
			TabViewButton button = tab.getButton(history.getButtonIndex());
			if (button == null)
				return; // sanity check
			
			// pick the button
			button.onClickEvent();

			// swap the sub view
			BaseTabView swapTo = history.getSwappedTo();
			BaseTabView current = tab.getActiveView();
			if (swapTo != null)
			{
				// After the click makes this button's content active, the saved chain is restored.
				// It swaps straight to the chain's deepest view, then puts back both the saved top
				// of the chain and the back link that the leaf had before the swap.
				current.setSwappedTo(swapTo);
				BaseTabView childLast = swapTo.getLeafView();
				BaseTabView previousSwapTo = childLast.getSwappedFrom();
				current.swapTo(childLast);
				current.setSwappedTo(swapTo);
				childLast.setSwappedFrom(previousSwapTo);
			}
		}
	}

}
