/*
 * Shows a camera-switch button, enabled only if video was agreed at creation. On each click it
 * walks the cameras reported by AndroidCameraConfiguration. It hands Core the first camera whose
 * id differs from the current device id, so with two cameras each click alternates between them.
 */
package se.dalnetro.mymmxtc.incall;

import android.view.View;
import android.widget.ImageButton;

import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

public class InCallSwitchCameraButton extends InCallButton
{
	public InCallSwitchCameraButton(int resourceId)
	{
		super(resourceId);
	}

	@Override
	public void onCreate(InCallActivity activity)
	{
		imageButton = (ImageButton) activity.findViewById(getResourceId());
		imageButton.setVisibility(View.VISIBLE);
		if (Core.getInstance().isVideoAgreed())
			enableButton(imageButton);
		else
			disableButton(imageButton);
		imageButton.setImageResource(R.drawable.toggle_camera);
		imageButton.setOnClickListener(new MMXClickListener()
		{
			public void onClicked()
			{
				int currentCamera = Core.getInstance().getCamerDeviceId();
				// With only one camera, no other id is found and the device stays unchanged. With
				// more cameras, list order decides: for ids 0, 1 and 2, current 0 gives 1 and
				// current 1 gives 0.
				for (AndroidCameraConfiguration.AndroidCamera androidCamera : AndroidCameraConfiguration.retrieveCameras())
				{
					if (androidCamera.id != currentCamera)
					{
						Core.getInstance().setCameraDevice(androidCamera.id);
						break;
					}
				}
			}
		});
		imageButton.setContentDescription(activity.getString(R.string.button_in_call_toggle_camera_accessibility_text));
	}

	@Override
	public void onResume(InCallActivity activity)
	{
	}
}
