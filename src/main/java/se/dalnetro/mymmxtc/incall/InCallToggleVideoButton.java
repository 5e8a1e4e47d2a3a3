/*
 * Shows a video toggle button that is enabled only if video was agreed at creation; the same flag
 * picks its first icon. A click changes no Core state itself. It sets the icon from Core's
 * call-uses-video flag and posts a task that rebuilds the activity's text and video views with
 * true.
 */
package se.dalnetro.mymmxtc.incall;

import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

public class InCallToggleVideoButton extends InCallButton
{
	public InCallToggleVideoButton(int resourceId)
	{
		super(resourceId);
	}

	@Override
	public void onCreate(final InCallActivity activity)
	{
		imageButton = (ImageButton) activity.findViewById(getResourceId());
		imageButton.setVisibility(View.VISIBLE);

		if (Core.getInstance().isVideoAgreed())
			enableButton(imageButton);
		else
			disableButton(imageButton);
		imageButton.setImageResource(Core.getInstance().isVideoAgreed() ? R.drawable.mute_camera : R.drawable.unmute_camera);
		imageButton.setOnClickListener(new MMXClickListener()
		{
			public void onClicked()
			{
				Core core = Core.getInstance();
				imageButton.setImageResource(core.isCallUsingVideo() ? R.drawable.mute_camera : R.drawable.unmute_camera);
				// The Handler posts to the calling thread's looper, so the views are rebuilt only
				// after this click callback returns.
				new Handler().post(new Runnable()
				{
					public void run()
					{
						activity.setupTextAndVideoViews(true);
					}
				});
			}
		});
		imageButton.setContentDescription(activity.getString(R.string.button_in_call_toggle_video_accessibility_text));
	}

	@Override
	public void onResume(InCallActivity callActivity)
	{
	}
}
