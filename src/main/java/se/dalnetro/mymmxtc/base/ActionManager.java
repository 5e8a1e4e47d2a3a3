/*
 * Gives views out one at a time to actions: addSlot hides each registered view, and addAction
 * shows the next unused one and passes it to the action's init, in registration order.
 */
package se.dalnetro.mymmxtc.base;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ActionManager
{
	List<View> slots = new ArrayList<View>();
	int nextFreeSlot = -1;
	
	public void clear()
	{
		nextFreeSlot = -1;
		slots.clear();
	}
	
	public void addSlot(View slot)
	{
		if (slot == null) return;
		slots.add(slot);
		slot.setVisibility(View.INVISIBLE);
		if (nextFreeSlot < 0) nextFreeSlot = 0;
	}
	
	public void addAction(Action a)
	{
		// With no slots, or once every slot is taken, further actions are silently dropped until
		// clear resets the list.
		if (nextFreeSlot < 0 || nextFreeSlot >= slots.size()) return;
		View slot = slots.get(nextFreeSlot);
		slot.setVisibility(View.VISIBLE);
		a.init(slot);
		++nextFreeSlot;
	}
}
