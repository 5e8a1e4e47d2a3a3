/*
 * Abstract hook that prepares a View handed over by ActionManager.
 */
package se.dalnetro.mymmxtc.base;

import android.view.View;

public abstract class Action
{
	public abstract void init(View view);
}
