/*
 * Shows call video in a floating overlay window: a GL view for the remote video plus an invisible
 * preview SurfaceView, both handed to AndroidVideoWindowImpl. Its listener passes the rendering
 * window and preview surface to the core and starts media streams; onDestroy removes the overlay
 * and clears the core's video window.
 */
package se.dalnetro.mymmxtc.base;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.AndroidVideoWindowImpl.VideoWindowListener;
import org.linphone.mediastream.video.display.GL2JNIView;

public class InCallService extends Service {

	private SurfaceView view;
	private WindowManager windowManager;
	private AndroidVideoWindowImpl androidVideoImpl;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		windowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
		
		view = new GL2JNIView(this);
		SurfaceView preview = new SurfaceView(this);
		preview.setVisibility(View.INVISIBLE);
		
		// FLAG_NOT_FOCUSABLE leaves key input and focus with the app underneath the floating
		// window.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
				PixelFormat.TRANSLUCENT);
		// Placed 10 px from the left and 100 px from the top, sized 320 by 280.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 10;
		params.y = 100;
		
		params.width = 320;
		params.height = 280;
		
		androidVideoImpl = new AndroidVideoWindowImpl(view, preview);
		androidVideoImpl.setListener(new VideoWindowListener() {
			
			@Override
			public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
				Core.getInstance().setVideoWindow(vw);
			}
			
			@Override
			public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
			}
			
			@Override
			public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
				Core.getInstance().setVideoPreviewWindow(surface);
				Core.getInstance().startMediaStreams();
			}
			
			@Override
			public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
			}
		});
		
		androidVideoImpl.init();
		
		// Streams are started here and again once the preview surface is ready.
		Core.getInstance().startMediaStreams();
		
		Core.getInstance().updateCall();
		
		windowManager.addView(view, params);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (view != null) {
			windowManager.removeView(view);
		}

		if (androidVideoImpl != null) {
			androidVideoImpl.release();
			// Cleared so the core no longer renders into the released window.
			Core.getInstance().setVideoWindow(null);
		}
	}
	
	
}
