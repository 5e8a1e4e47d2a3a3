/*
 * Holds one saved tab selection: the index of the chosen button and the view its content had
 * swapped to, which may be null.
 */
package se.dalnetro.mymmxtc.tabview;

public class TabHistory
{
	// saved for each tab button
	private BaseTabView swappedTo;
	private int buttonIndex;
	private int childIndex;
	
	public TabHistory(int buttonIndex, BaseTabView swappedTo)
	{
		this.buttonIndex = buttonIndex;
		this.swappedTo = swappedTo;
	}

	public int getButtonIndex()
	{
		return buttonIndex;
	}

	public BaseTabView getSwappedTo()
	{
		return swappedTo;
	}
}
