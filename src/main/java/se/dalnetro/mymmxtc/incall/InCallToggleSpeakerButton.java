/*
 * Shows a loudspeaker toggle, enabled only if audio was agreed at creation. A click flips Core's
 * speaker state, then reads it back to choose between the speaker_on and speaker_off icons. The
 * image therefore shows the state Core reports after the change, not the state that was requested.
 */
package se.dalnetro.mymmxtc.incall;

import android.view.View;
import android.widget.ImageButton;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

public class InCallToggleSpeakerButton extends InCallButton
{
	public InCallToggleSpeakerButton(int resourceId)
	{
		super(resourceId);
	}

	@Override
	public void onCreate(InCallActivity activity)
	{
		imageButton = (ImageButton) activity.findViewById(getResourceId());
		imageButton.setVisibility(View.VISIBLE);
		if (Core.getInstance().isAudioAgreed())
			enableButton(imageButton);
		else
			disableButton(imageButton);
		// The icon is set from Core only here and on click; onResume does nothing, so it is not
		// refreshed there.
		imageButton.setImageResource(Core.getInstance().isSpeakerActive() ? R.drawable.speaker_on : R.drawable.speaker_off);
		imageButton.setOnClickListener(new MMXClickListener()
		{
			public void onClicked()
			{
				Core.getInstance().enableSpeaker(!Core.getInstance().isSpeakerActive());
				imageButton.setImageResource(Core.getInstance().isSpeakerActive() ? R.drawable.speaker_on : R.drawable.speaker_off);
			}
		});
		imageButton.setContentDescription(activity.getString(R.string.button_in_call_toggle_speaker_accessibility_text));
	}

	@Override
	public void onResume(InCallActivity activity)
	{
	}
}
