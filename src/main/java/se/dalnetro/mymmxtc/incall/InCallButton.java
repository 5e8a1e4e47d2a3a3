/*
 * Base class for the in-call toolbar buttons. It stores a layout resource id, and each subclass
 * uses that id in onCreate to look up its ImageButton. By default the two lifecycle methods only
 * log a warning. Enabled state is shown through opacity: full for enabled and 30 percent for
 * disabled.
 */
package se.dalnetro.mymmxtc.incall;

import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;

import se.dalnetro.mymmxtc.activity.InCallActivity;

public class InCallButton
{
	/**
	 * setAlphaAnimation applies its animation to this field, so subclasses must assign it before
	 * calling enableButton or disableButton.
	 */
	protected ImageButton imageButton;
	private int resourceId;

	public InCallButton(int resourceId)
	{
		this.resourceId = resourceId;
	}

	public void onCreate(InCallActivity activity)
	{
		Log.w("myMMXtc", "onCreate called on unimplemented button");
	}

	public void onResume(InCallActivity activity)
	{
		Log.w("myMMXtc", "onResume called on unimplemented button");
	}

	protected int getResourceId()
	{
		return resourceId;
	}

	protected void disableButton(ImageButton imageButton)
	{
		imageButton.setEnabled(false);
		setAlphaAnimation(0.3f, 0.3f);
	}

	protected void enableButton(ImageButton imageButton)
	{
		imageButton.setEnabled(true);
		setAlphaAnimation(1.0f, 1.0f);
	}

	private void setAlphaAnimation(float fromAlpha, float toAlpha)
	{
		AlphaAnimation transparent = new AlphaAnimation(fromAlpha, toAlpha);
		// A one-millisecond animation with setFillAfter keeps the end alpha after it finishes,
		// which gives an almost instant, lasting opacity.
		transparent.setDuration(1);
		transparent.setFillAfter(true);

		imageButton.setAnimation(transparent);
	}
}
