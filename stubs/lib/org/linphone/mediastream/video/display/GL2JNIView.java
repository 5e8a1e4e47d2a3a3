// Stands in for the Linphone engine's media library (own code, written from the app's calls):
// the view remote video is drawn on. This stand-in draws no video: it sets no renderer, so no GL
// thread exists to be told about the surface.
package org.linphone.mediastream.video.display;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class GL2JNIView extends GLSurfaceView {
	public GL2JNIView(Context context) {
		super(context);
	}

	public GL2JNIView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
