/*
 * Shows an audio on/off button whose icon mirrors Core's call-uses-audio flag; it is enabled only
 * if audio was agreed at creation. The click handler changes no Core state itself. It reads the
 * flag again and redraws the icon, so the image changes only if that flag has changed somewhere
 * else.
 */
package se.dalnetro.mymmxtc.incall;

import android.view.View;
import android.widget.ImageButton;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

public class InCallToggleAudioButton extends InCallButton
{
	public InCallToggleAudioButton(int resourceId)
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
		imageButton.setImageResource(Core.getInstance().isCallUsingAudio() ? R.drawable.audio_on : R.drawable.audio_off);
		// The listener queries Core on every click instead of reusing the state read in onCreate.
		imageButton.setOnClickListener(new MMXClickListener()
		{
			public void onClicked()
			{
				Core core = Core.getInstance();
				imageButton.setImageResource(core.isCallUsingAudio() ? R.drawable.audio_on : R.drawable.audio_off);
			}
		});
		imageButton.setContentDescription(activity.getString(R.string.button_in_call_toggle_audio_accessibility_text));
	}

	@Override
	public void onResume(InCallActivity activity)
	{
	}
}
