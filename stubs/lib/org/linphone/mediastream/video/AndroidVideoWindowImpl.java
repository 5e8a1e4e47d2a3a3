// Stands in for the Linphone engine's media library (own code, written from the app's calls):
// tells the listener when the video and preview surfaces are ready or gone. It draws nothing.
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AndroidVideoWindowImpl {

	public static interface VideoWindowListener {
		void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

		void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
	}

	private final SurfaceView rendering;
	private final SurfaceView preview;
	private final SurfaceHolder.Callback renderingCallback = new SurfaceCallback(true);
	private final SurfaceHolder.Callback previewCallback = new SurfaceCallback(false);
	private VideoWindowListener listener;

	public AndroidVideoWindowImpl(SurfaceView rendering, SurfaceView preview) {
		this.rendering = rendering;
		this.preview = preview;
	}

	public void setListener(VideoWindowListener listener) {
		this.listener = listener;
	}

	public void init() {
		if (rendering != null) {
			rendering.getHolder().addCallback(renderingCallback);
		}
		if (preview != null) {
			preview.getHolder().addCallback(previewCallback);
		}
	}

	public void release() {
		if (rendering != null) {
			rendering.getHolder().removeCallback(renderingCallback);
		}
		if (preview != null) {
			preview.getHolder().removeCallback(previewCallback);
		}
	}

	private class SurfaceCallback implements SurfaceHolder.Callback {
		private final boolean forRendering;

		SurfaceCallback(boolean forRendering) {
			this.forRendering = forRendering;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (listener == null) {
				return;
			}
			if (forRendering) {
				listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, rendering);
			}
			else {
				listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, preview);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (listener == null) {
				return;
			}
			if (forRendering) {
				listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
			}
			else {
				listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
			}
		}
	}
}
