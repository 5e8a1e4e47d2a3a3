/*
 * Shows a microphone mute button, dimmed and disabled if audio was not agreed at creation. A
 * string resource read once in onCreate picks the state the icon follows. When it equals "1", the
 * icon tracks whether the call is not using audio, and a click only redraws it. Otherwise a click
 * toggles Core's microphone mute and then redraws the icon.
 */
package se.dalnetro.mymmxtc.incall;

import android.view.View;
import android.widget.ImageButton;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

public class InCallMuteMicButton extends InCallButton
{
	/**
	 * Set once in onCreate; it selects which Core state isActionActive reports.
	 */
	private boolean usingReinvite = false;

	public InCallMuteMicButton(int resourceId)
	{
		super(resourceId);
	}

	private boolean isActionActive()
	{
		Core core = Core.getInstance();
		// For example, in reinvite mode with audio off this returns true, which selects the
		// unmute_mic icon.
		return usingReinvite ? !core.isCallUsingAudio() : core.isMicMuted();
	}

	@Override
	public void onCreate(final InCallActivity activity)
	{
		imageButton = (ImageButton) activity.findViewById(getResourceId());

		final Core core = Core.getInstance();
		usingReinvite = activity.getString(R.string.incall_use_audio_reinvite).equals("1");

		imageButton.setVisibility(View.VISIBLE);
		if (core.isAudioAgreed())
			enableButton(imageButton);
		else
			disableButton(imageButton);
		imageButton.setImageResource(isActionActive() ? R.drawable.unmute_mic : R.drawable.mute_mic);
		imageButton.setOnClickListener(new MMXClickListener()
		{
			public void onClicked()
			{
				if (!usingReinvite)
					core.muteMic(!core.isMicMuted());
				imageButton.setImageResource(isActionActive() ? R.drawable.unmute_mic : R.drawable.mute_mic);
			}
		});
		imageButton.setContentDescription(activity.getString(R.string.button_in_call_mute_mic_accessibility_text));
	}

	@Override
	public void onResume(InCallActivity callActivity)
	{
	}
}
