/*
 * Shows a camera-mute button and, at creation, fills the no-webcam preview image with Core's
 * drawable. Each click toggles Core's camera mute, asks the activity to refresh its preview, then
 * redraws the icon. A string resource read once picks what the icon follows: "1" tracks whether
 * the call uses video, anything else tracks whether the camera is unmuted. The button is disabled
 * if video was not agreed.
 */
package se.dalnetro.mymmxtc.incall;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

public class InCallToggleMuteVideoButton extends InCallButton
{
	private boolean usingReinvite = false;

	public InCallToggleMuteVideoButton(int resourceId)
	{
		super(resourceId);
	}

	private boolean isActionActive()
	{
		Core core = Core.getInstance();
		// A true result selects mute_video. For example, without reinvite and with the camera
		// muted, this is false and unmute_video is shown.
		return usingReinvite ? core.isCallUsingVideo() : !core.isCameraMuted();
	}

	@Override
	public void onCreate(final InCallActivity activity)
	{
		imageButton = (ImageButton) activity.findViewById(getResourceId());

		final Core core = Core.getInstance();
		usingReinvite = activity.getString(R.string.incall_use_video_reinvite).equals("1");

		imageButton.setVisibility(View.VISIBLE);
		if (core.isVideoAgreed())
			enableButton(imageButton);
		else
			disableButton(imageButton);
		((ImageView) activity.findViewById(R.id.image_incall_nowebcam_preview)).setImageDrawable(core.getNoWebCamDrawable());
		imageButton.setImageResource(isActionActive() ? R.drawable.mute_video : R.drawable.unmute_video);
		imageButton.setOnClickListener(new MMXClickListener()
		{
			public void onClicked()
			{
				core.muteCamera(!core.isCameraMuted());
				// The preview is refreshed after the mute change, so it reflects the new camera
				// state before the icon is redrawn.
				activity.updatePreviewView();
				imageButton.setImageResource(isActionActive() ? R.drawable.mute_video : R.drawable.unmute_video);
			}
		});
		imageButton.setContentDescription(activity.getString(R.string.button_in_call_mute_camera_accessibility_text));
	}

	@Override
	public void onResume(InCallActivity callActivity)
	{
	}
}
