/*
 * Shows a dial-pad button that toggles the DTMF flag kept in Core and then shows or hides the Dtmf
 * dialer view to match. A click flips the flag and posts the view update to Core's UI handler.
 * onCreate runs the same update once so the dialer matches the stored flag. onResume clears a set
 * flag, so the dialer is hidden again on return. Showing the dialer hides the options menu, and in
 * landscape the top menu as well; hiding it brings the top menu back.
 */
package se.dalnetro.mymmxtc.incall;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;
import se.dalnetro.mymmxtc.ui.Dtmf;

public class InCallDtmfButton extends InCallButton
{
	public InCallDtmfButton(int resourceId)
	{
		super(resourceId);
	}

	@Override
	public void onCreate(final InCallActivity activity)
	{
		Log.w("myMMXtc", "onCreate on DtmfButton");
		imageButton = (ImageButton) activity.findViewById(getResourceId());
		imageButton.setVisibility(View.VISIBLE);
		imageButton.setImageResource(R.drawable.incall_dialer);
		imageButton.setOnClickListener(new MMXClickListener()
		{
			public void onClicked()
			{
				Core core = Core.getInstance();
				core.setIsCallDtmfActive(!Core.getInstance().isCallDtmfActive());
				// The update is posted rather than run inline, so it runs on that handler's thread
				// after this click callback has returned.
				core.getUiHandler().post(new Runnable()
				{
					public void run()
					{
						updateDtmfDialer(activity);
					}
				});
			}
		});
		imageButton.setContentDescription(activity.getString(R.string.button_in_call_dtmf_accessibility_text));
		updateDtmfDialer(activity);
	}

	@Override
	public void onResume(InCallActivity activity)
	{
		Log.w("myMMXtc", "onResume on DtmfButton");
		if (Core.getInstance().isCallDtmfActive())
		{
			Core.getInstance().setIsCallDtmfActive(false);
			updateDtmfDialer(activity);
		}
	}

	private void updateDtmfDialer(Activity activity)
	{
		Dtmf dialer = (Dtmf) activity.findViewById(R.id.dialer_incall_dtmf);
		// The dialer's own menu is hidden on every update, whichever way the flag points.
		dialer.hideMenu();
		dialer.setVisibility(Core.getInstance().isCallDtmfActive() ? View.VISIBLE : View.GONE);
		if (dialer.getVisibility() == View.VISIBLE)
		{
			View optionsMenu = activity.findViewById(R.id.incall_options_menu);
			if (optionsMenu != null)
			{
				optionsMenu.setVisibility(View.GONE);
				// When the dialer is shown, the call-options flag is cleared only if the options
				// menu exists in this layout.
				Core.getInstance().setIsShowingCallOptions(false);
			}
			if (Core.getInstance().isLandscape())
			{
				View topMenu = activity.findViewById(R.id.incall_top_menu);
				if (topMenu != null)
					topMenu.setVisibility(View.GONE);
			}
		}
		else
		{
			Core.getInstance().setIsShowingCallOptions(false);
			View topMenu = activity.findViewById(R.id.incall_top_menu);
			if (topMenu != null)
				topMenu.setVisibility(View.VISIBLE);
		}
	}
}
