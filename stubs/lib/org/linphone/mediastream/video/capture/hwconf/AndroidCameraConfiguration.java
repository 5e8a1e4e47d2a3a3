// Stands in for the Linphone engine's media library (own code, written from the app's calls):
// the device's cameras, as Android reports them.
package org.linphone.mediastream.video.capture.hwconf;

import android.hardware.Camera;

public class AndroidCameraConfiguration {

	public static class AndroidCamera {
		public int id;
		public boolean frontFacing;
	}

	public static AndroidCamera[] retrieveCameras() {
		AndroidCamera[] cameras = new AndroidCamera[Camera.getNumberOfCameras()];
		for (int i = 0; i < cameras.length; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			cameras[i] = new AndroidCamera();
			cameras[i].id = i;
			cameras[i].frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		}
		return cameras;
	}
}
