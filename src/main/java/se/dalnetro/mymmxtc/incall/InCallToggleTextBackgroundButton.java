/*
 * Cycles the call's text display setting, a value of 0, 1 or 2 kept in Core, and brings the views
 * in line with it. Setting 1 shows the text background image, setting 2 hides the text view, and 0
 * shows the text without the background; each setting has its own icon. A click computes the next
 * setting, then posts a task that rebuilds the activity's text and video views, redraws the icon
 * and applies visibility. onResume only redraws the icon. The button is enabled only if both text
 * and video were agreed at creation.
 */
package se.dalnetro.mymmxtc.incall;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

public class InCallToggleTextBackgroundButton extends InCallButton
{
	public InCallToggleTextBackgroundButton(int resourceId)
	{
		super(resourceId);
	}

	@Override
	public void onCreate(final InCallActivity activity)
	{
		imageButton = (ImageButton) activity.findViewById(getResourceId());
		imageButton.setVisibility(View.VISIBLE);
		if (Core.getInstance().isTextAgreed() && Core.getInstance().isVideoAgreed())
			enableButton(imageButton);
		else
			disableButton(imageButton);
		imageButton.setImageResource(R.drawable.text_background_on);
		imageButton.setOnClickListener(new MMXClickListener()
		{
			public void onClicked()
			{
				Core core = Core.getInstance();
				int setting = core.getTextSetting();

				// With video shown, cycle through all three settings; otherwise only toggle between 0 and 2
				View incallTextView = activity.findViewById(R.id.incall_text_view_no_video);
				// The no-video text view being absent from the layout counts as the video case.
				// For example, setting 2 becomes 3 and wraps back to 0.
				if ((incallTextView == null) && core.isCallUsingVideo())
				{
					setting++;
					core.setTextSetting(setting > 2 ? 0 : setting);
				}
				else
				{
					// For example, 0 becomes 2, while both 1 and 2 become 0.
					core.setTextSetting(setting == 0 ? 2 : 0);
				}

				// new Handler() binds to the calling thread's looper, so this work runs after the
				// click callback returns. The activity's views are set up before the icon and
				// visibility are applied.
				new Handler().post(new Runnable()
				{
					public void run()
					{
						activity.setupTextAndVideoViews(false);
						setupTextToggleButton(activity);
						updateTextBackground(activity);
					}
				});
			}
		});
		imageButton.setContentDescription(activity.getString(R.string.button_in_call_toggle_text_background_accessibility_text));
	}

	@Override
	public void onResume(InCallActivity activity)
	{
		setupTextToggleButton(activity);
	}

	private void setupTextToggleButton(Activity activity)
	{
		ImageView button = (ImageView) activity.findViewById(getResourceId());

		int setting = Core.getInstance().getTextSetting();
		// A value outside 0 to 2 matches no case and leaves the current icon in place.
		switch (setting)
		{
			case 0:
				button.setImageResource(R.drawable.incall_button_text_default);
				break;
			case 1:
				button.setImageResource(R.drawable.text_background_on);
				break;
			case 2:
				button.setImageResource(R.drawable.text_disabled);
				break;
		}
	}

	private void updateTextBackground(Activity activity)
	{
		int setting = Core.getInstance().getTextSetting();

		View textBackground = activity.findViewById(R.id.image_incall_textbackground);
		// Either view may be missing from the current layout, so each is null-checked and skipped
		// when absent.
		if (textBackground != null)
			textBackground.setVisibility(setting == 1 ? View.VISIBLE : View.GONE);

		View textView = activity.findViewById(R.id.incall_text_view);
		if (textView != null)
			textView.setVisibility(setting == 2 ? View.GONE : View.VISIBLE);
	}
}
