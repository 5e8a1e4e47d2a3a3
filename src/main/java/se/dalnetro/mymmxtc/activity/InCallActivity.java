/*
 * Runs the screen shown during an active call: it lays out remote video, the camera preview,
 * real-time text fields, a DTMF keypad and a set of call buttons chosen from the media the core
 * reports. onCreate wires views, starts media streams and registers core and location listeners.
 * onResume and onPause attach and detach the video window and the knock-knock timer. Core events
 * such as re-invite, call closed and received text are routed back into the view helpers, mostly
 * by posting to the core's UI handler. Typed text is sent one change at a time through a single
 * shared TextWatcher.
 */
package se.dalnetro.mymmxtc.activity;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.asynctask.GetMessagesAsyncTask;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreEventListener;
import se.dalnetro.mymmxtc.base.InCallStats;
import se.dalnetro.mymmxtc.base.InCallStatsCallback;
import se.dalnetro.mymmxtc.base.LocationChangedListener;
import se.dalnetro.mymmxtc.base.PermissionManager;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.base.Util;
import se.dalnetro.mymmxtc.incall.InCallButton;
import se.dalnetro.mymmxtc.incall.InCallDtmfButton;
import se.dalnetro.mymmxtc.incall.InCallMuteMicButton;
import se.dalnetro.mymmxtc.incall.InCallSwitchCameraButton;
import se.dalnetro.mymmxtc.incall.InCallToggleMuteVideoButton;
import se.dalnetro.mymmxtc.incall.InCallToggleSpeakerButton;
import se.dalnetro.mymmxtc.incall.InCallToggleTextBackgroundButton;
import se.dalnetro.mymmxtc.ui.Dtmf;

/**
 * The in-call activity extends the BaseActivity, which extends Android:s Activity class.
 * It handles lifecycle events such as
 * onCreate(), onResume(), onDestroy(), onBackPressed(), etc.
 */
public class InCallActivity extends BaseActivity {
  /**
   * Video window wrapper around the remote and capture surfaces; it is created in onCreate, passed
   * to the core in onResume, detached in onPause and released in onDestroy.
   */
  private AndroidVideoWindowImpl androidVideoImpl = null;
  /**
   * Remote rendering surface, set only once the window listener reports it ready, so it stays null
   * until then and the GLSurfaceView lifecycle calls skip it.
   */
  private SurfaceView videoView = null;
  /**
   * Buttons built by setupButtons for the current media mix; it is cleared and refilled on each
   * call, and onResume and re-invite forward onResume to every entry.
   */
  private List<InCallButton> buttonList = new ArrayList<InCallButton>();
  /**
   * One watcher shared by both send-text fields, created lazily by setupSendTextView and removed
   * from a field before being added again, so a field never holds it twice.
   */
  private TextWatcher textWatcher = null;
  /**
   * Countdown from 20 to 0 that drives the knock-knock banner fade; it is reset to 20 whenever it
   * drops below zero.
   */
  private int knockKnockTicks;
  /**
   * Non-null exactly while the knock-knock fade is running; startKnockKnockNotification uses it as
   * a guard and the banner tap and onPause cancel it.
   */
  private Timer knockKnockTimer;
  /**
   * Kept so onDestroy can unregister the same instance it gave the core.
   */
  private LocationChangedListener locationListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When the core exists and reports canCall(), the activity sends the user to the main menu and
    // returns before any layout is set, so none of the setup below runs.
    if (Core.getInstance() != null && Core.getInstance().canCall()) {
      Intent intent = new Intent(this, MainMenuActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.setAction(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      startActivity(intent);
      finish();
      return;
    }

    // Permissions are asked only for media the core offers; with neither video nor audio the list
    // is empty and no check is made.
    List<String> neededPermissions = new ArrayList<String>();
    if (getCore().isVideoAvailable()) {
      neededPermissions.add(PermissionManager.CAMERA_PERMISSION);
    }
    if (getCore().isAudioAvailable()) {
      neededPermissions.add(PermissionManager.RECORD_AUDIO_PERMISSION);
    }
    if (neededPermissions.size() > 0) {
      PermissionManager.checkPermissions(this, neededPermissions);
    }

    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    Window window = getWindow();
    // Only on a locked device do these flags let the call screen show over the lock screen,
    // dismiss it and wake the display.
    if (keyguardManager.inKeyguardRestrictedInputMode()) {
      window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
      window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    // Keep the screen on during the call
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.incall_activity);

    findViewById(R.id.btn_incall_hangup).setContentDescription(getString(R.string.button_in_call_hangup_accessibility_text));
    findViewById(R.id.btn_incall_hangup).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        hangup();
      }
    });

    // The options toggle is looked up with a null check; a layout without it gets no handler.
    View toggleOptions = findViewById(R.id.btn_incall_toggle_options);
    if (toggleOptions != null) {
      toggleOptions.setContentDescription(getString(R.string.button_in_call_options_accessibility_text));
      toggleOptions.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // While the DTMF keypad is open the toggle behaves like Back, which closes the keypad
          // and the options menu instead of flipping the menu state.
          if (Core.getInstance().isCallDtmfActive()) {
            onBackPressed();
            return;
          }
          getCore().setIsShowingCallOptions(!getCore().isShowingCallOptions());
          updateToggleOptionsButton();
        }
      });
    }

    findViewById(R.id.view_incall_knock_knock).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A tap with no timer running does nothing; otherwise the fade stops, the banner hides and
        // the core stops the knock.
        if (knockKnockTimer != null) {
          knockKnockTimer.cancel();
          knockKnockTimer.purge();
          knockKnockTimer = null;
          setVisibility(R.id.view_incall_knock_knock, View.GONE);
          Core.getInstance().stopKnockKnock();
        }
      }
    });
    updateToggleOptionsButton();

    // Core event callbacks for this screen, assigned to the inherited listener field.
    listener = new CoreEventListener() {

      public void onKnockKnock() {
        // The banner touches views, so the work is posted to the core's UI handler instead of
        // running on the caller's thread.
        Core.getInstance().getUiHandler().post(new Runnable() {
          @Override
          public void run() {
            startKnockKnockNotification();
          }
        });
      }

      @Override
      public void onCallClosed() {
        Core.getInstance().getUiHandler().post(new Runnable() {
          @Override
          public void run() {
            callClosed();
          }
        });
      }

      @Override
      public void onReceivedSafeText(String message, int timestamp) {
        // No post is needed here because updateReceivedText itself posts the view update to the
        // text field.
        updateReceivedText();
      }

      @Override
      public void onReceivedText(String message) {
        updateReceivedText();
      }

      @Override
      public void onReInvite() {
        Core.getInstance().getUiHandler().post(new Runnable() {
          @Override
          public void run() {
            // A re-invite can change which media are in use, so views and buttons are rebuilt;
            // setupButtons only calls onCreate, so onResume is sent afterwards to refresh the
            // icons.
            setupTextAndVideoViews(true);
            setupButtons();

            for (InCallButton b : buttonList) {
              b.onResume(InCallActivity.this);  // Call resume to update the button icons
            }
          }
        });
      }

      // Finishing and starting a fresh instance rebuilds the whole call view for the answered
      // call; the inside-call flag is set first so the core sees the view as active during the
      // switch.
      @Override
      public void onOutgoingCallAnswered() {
        // The remote party has answered our outgoing call, restart the call view
        getCore().setIsInsideCallView(true);
        setResult(RESULT_OK, null);
        finish();
        Intent intent = new Intent().setClass(getApplicationContext(), InCallActivity.class);
        startActivity(intent);
      }
    };

    // The front camera is picked only before streams are first initialized, so a recreated
    // activity keeps whatever camera is already in use.
    if (!getCore().isStreamsInitialized()) {
      setFrontFacingCameraActive();
    }
    initStreams();

    SurfaceView mVideoView = (SurfaceView) findViewById(R.id.video_surface);
    SurfaceView mCaptureView = (SurfaceView) findViewById(R.id.video_capture_surface);

    // The capture preview is drawn above the remote video so the self-view overlays it.
    mVideoView.setZOrderOnTop(false);
    mCaptureView.setZOrderOnTop(true);

    androidVideoImpl = new AndroidVideoWindowImpl(mVideoView, mCaptureView);
    androidVideoImpl.setListener(new AndroidVideoWindowImpl.VideoWindowListener() {
      @Override
      public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
        // The rendering window goes to the core, and the surface is kept so onResume and onPause
        // can forward lifecycle calls to it as a GLSurfaceView.
        getCore().setVideoWindow(vw);
        videoView = surface;
      }

      @Override
      public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) { }

      @Override
      public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
        // For a video call the streams start only here, after the preview surface exists for the
        // core to capture into.
        getCore().setVideoPreviewWindow(surface);
        getCore().startMediaStreams();
      }

      @Override
      public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) { }
    });

    androidVideoImpl.init();
    // start media streams go to onVideoPreviewSurfaceReady if video
    // otherwise if we do not have video, we start them right now
    if (!getCore().isCallUsingVideo()) {
      getCore().startMediaStreams();
    }

    updatePreviewView();
    updateReceivedText();

    // Each keypad key sends its single DTMF character on touch down.
    addDialerNumberKey(R.id.btn_ui_dialer_0, "0");
    addDialerNumberKey(R.id.btn_ui_dialer_1, "1");
    addDialerNumberKey(R.id.btn_ui_dialer_2, "2");
    addDialerNumberKey(R.id.btn_ui_dialer_3, "3");
    addDialerNumberKey(R.id.btn_ui_dialer_4, "4");
    addDialerNumberKey(R.id.btn_ui_dialer_5, "5");
    addDialerNumberKey(R.id.btn_ui_dialer_6, "6");
    addDialerNumberKey(R.id.btn_ui_dialer_7, "7");
    addDialerNumberKey(R.id.btn_ui_dialer_8, "8");
    addDialerNumberKey(R.id.btn_ui_dialer_9, "9");
    addDialerNumberKey(R.id.btn_ui_dialer_star, "*");
    addDialerNumberKey(R.id.btn_ui_dialer_block, "#");

    final Core core = getCore();
    // Both flags are raised before the knock is stopped and the rotation is pushed to the core.
    core.setIsComingFromCall(true);
    core.setIsInsideCallView(true);

    // Stop knock knock notification when we enter the call view
    core.stopKnockKnock();

    Settings settings = Core.getInstance().getSettings();

    TextView receivedText = (TextView) findViewById(R.id.edit_incall_received_text);
    TextView sentText = (TextView) findViewById(R.id.edit_incall_sent_text);

    // Overlay text sizes come from the size setting mapped through getTextSize; the shadow is set
    // in setupDisplayText.
    setupDisplayText(receivedText, settings.getReceivedTextColor(), settings.getTextSize(settings.getReceivedTextSize()));
    setupDisplayText(sentText, settings.getSentTextColor(), settings.getTextSize(settings.getSentTextSize()));

    // Background colours are applied only when the layout has a separate no-video text view or
    // video is unavailable; otherwise the overlay text over video is set off only by its shadow.
    if (findViewById(R.id.incall_text_view_no_video) != null || !Core.getInstance().isVideoAvailable()) {
      receivedText.setBackgroundColor(settings.getReceivedBackgroundColor());
      sentText.setBackgroundColor(settings.getSentBackgroundColor());
    }

    if (findViewById(R.id.incall_text_view_no_video) != null) {
      // The no-video fields get the same colours and sizes directly, without the shadow used for
      // overlay text.
      TextView receivedTextNoVideo = (TextView) findViewById(R.id.edit_incall_received_text_no_video);
      receivedTextNoVideo.setTextColor(settings.getReceivedTextColor());
      receivedTextNoVideo.setBackgroundColor(settings.getReceivedBackgroundColor());
      receivedTextNoVideo.setTextSize(settings.getTextSize(settings.getReceivedTextSize()));

      TextView sentTextNoVideo = (TextView) findViewById(R.id.edit_incall_sent_text_no_video);
      sentTextNoVideo.setTextColor(settings.getSentTextColor());
      sentTextNoVideo.setBackgroundColor(settings.getSentBackgroundColor());
      sentTextNoVideo.setTextSize(settings.getTextSize(settings.getSentTextSize()));
    }

    // Hide the bottom menu when the keyboard is shown
    final View activityRootView = findViewById(R.id.video_view);
    // This runs on every layout pass; each time the keyboard is detected the bottom menu hides and
    // the options menu closes, and otherwise the bottom menu is shown again.
    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout() {
        if (isKeyboardShown(activityRootView.getRootView())) {
          setVisibility(R.id.incall_bottom_menu, View.GONE);
          getCore().setIsShowingCallOptions(false);
          updateToggleOptionsButton();
        } else {
          setVisibility(R.id.incall_bottom_menu, View.VISIBLE);
        }
      }
    });

    // Updating video rotation according screen orientation
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    // Rotation in degrees is derived from display rotation and device type. A phone in landscape
    // gives 270 for ROTATION_270 and 90 otherwise; in portrait it gives 180 for ROTATION_180 and 0
    // otherwise. A tablet whose natural orientation is landscape gives 180 or 0 in landscape and
    // 270 or 90 otherwise, while any other tablet copies the display rotation directly.
    int currentRotation = wm.getDefaultDisplay().getRotation();
    if (core.isTablet()) {
      boolean isOrientationLandscape = isDeviceDefaultOrientationLandscape();
      if (core.isLandscape() && isOrientationLandscape) {
        core.setDeviceRotation(currentRotation == Surface.ROTATION_180 ? 180 : 0);
      } else if (isOrientationLandscape) {
        core.setDeviceRotation(currentRotation == Surface.ROTATION_270 ? 270 : 90);
      } else {
        switch (currentRotation) {
          case Surface.ROTATION_0:
            core.setDeviceRotation(0);
            break;
          case Surface.ROTATION_90:
            core.setDeviceRotation(90);
            break;
          case Surface.ROTATION_180:
            core.setDeviceRotation(180);
            break;
          case Surface.ROTATION_270:
            core.setDeviceRotation(270);
            break;
        }
      }
    } else {
      if (core.isLandscape()) {
        core.setDeviceRotation(currentRotation == Surface.ROTATION_270 ? 270 : 90);
      } else {
        core.setDeviceRotation(currentRotation == Surface.ROTATION_180 ? 180 : 0);
      }
    }

    // Update core call variable in CallManager
    core.updateCall();

    // Debugging
    setVisibility(R.id.view_incall_debug_stats, View.GONE);
    // With debugging on, the info button toggles the stats panel and a tap on the panel hides it;
    // otherwise the panel stays hidden because no handler can show it.
    if (core.isDebugEnabled()) {
      findViewById(R.id.view_incall_debug_stats).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          hideDebugInfo();
        }
      });
      setVisibility(R.id.btn_incall_debug_info, View.VISIBLE);
      findViewById(R.id.btn_incall_debug_info).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (findViewById(R.id.view_incall_debug_stats).getVisibility() == View.VISIBLE) {
            hideDebugInfo();
          } else {
            showDebugInfo();
          }
        }
      });
      // Fill in the debug stats
      core.startCallDebugTimer(new InCallStatsCallback() {
        @Override
        public void onStats(InCallStats videoStats, InCallStats audioStats, InCallStats textStats, String videoSendSize, String videoRecvSize) {
          if (videoStats != null) {
            setLabel(R.id.label_incall_video, "Video: " + videoStats.codec);
            setLabel(R.id.label_incall_video_bitrate, "Bitrate: send " + videoStats.sendKbs + "kb/s - recv " + videoStats.recvKbs + "kb/s");
            setLabel(R.id.label_incall_video_size, "Size: send " + videoSendSize + " - recv " + videoRecvSize);
            setLabel(R.id.label_incall_video_packet_loss, "Packet loss: " + videoStats.packetLossPrc + "%");
          }
          if (audioStats != null) {
            setLabel(R.id.label_incall_audio, "Audio: " + audioStats.codec);
            setLabel(R.id.label_incall_audio_bitrate, "Bitrate: send " + audioStats.sendKbs + "kb/s - recv " + audioStats.recvKbs + "kb/s");
            setLabel(R.id.label_incall_audio_packet_loss, "Packet loss: " + audioStats.packetLossPrc + "%");
          }
          if (textStats != null) {
            // A null text codec is labelled RTT and any other value RFC4103.
            setLabel(R.id.label_incall_text, "Text: " + (textStats.codec == null ? "RTT" : "RFC4103"));
            setLabel(R.id.label_incall_text_bitrate, "Bitrate: send " + textStats.sendKbs + "kb/s - recv " + textStats.recvKbs + "kb/s");
            setLabel(R.id.label_incall_text_packet_loss, "Packet loss: " + textStats.packetLossPrc + "%");
          }
        }
      });
    } else {
      // Never shown outside debugging
      findViewById(R.id.view_incall_rtp_status).setVisibility(View.GONE);
    }

    findViewById(R.id.view_incall_rtp_status).setVisibility(View.GONE);

    // Stats labels for media the core does not offer are hidden so the panel lists only the
    // available ones.
    if (!core.isVideoAvailable()) {
      setVisibility(R.id.label_incall_video, View.GONE);
      setVisibility(R.id.label_incall_video_bitrate, View.GONE);
      setVisibility(R.id.label_incall_video_size, View.GONE);
      setVisibility(R.id.label_incall_video_packet_loss, View.GONE);
    }
    if (!core.isAudioAvailable()) {
      setVisibility(R.id.label_incall_audio, View.GONE);
      setVisibility(R.id.label_incall_audio_bitrate, View.GONE);
      setVisibility(R.id.label_incall_audio_packet_loss, View.GONE);
    }
    if (!core.isTextAvailable()) {
      setVisibility(R.id.label_incall_text, View.GONE);
      setVisibility(R.id.label_incall_text_bitrate, View.GONE);
      setVisibility(R.id.label_incall_text_packet_loss, View.GONE);
    }

    setupButtons();

    // Debug location labels are refreshed from the core's current and last-sent locations rather
    // than from the passed value, with "unknown" shown for a null one.
    locationListener = new LocationChangedListener() {
      @Override
      public void onLastKnownLocationChanged(Location location) {
        Location loc = core.getCurrentLocation();
        Location sentLoc = core.getLastSentLocation();
        if (loc != null) {
          setLabel(R.id.label_incall_current_location, "Current location: long:" + loc.getLongitude() + " lat:" + loc.getLatitude());
          setLabel(R.id.label_incall_current_location_accuracy, "Current location accuracy: " + loc.getAccuracy());
        } else {
          setLabel(R.id.label_incall_current_location, "Current location: unknown");
          setLabel(R.id.label_incall_current_location_accuracy, "Current location accuracy: unknown");
        }
        if (sentLoc != null) {
          setLabel(R.id.label_incall_last_sent_location, "Last sent location: long:" + sentLoc.getLongitude() + " lat:" + sentLoc.getLatitude());
          setLabel(R.id.label_incall_last_sent_location_accuracy, "Last location accuracy: " + sentLoc.getAccuracy());
        } else {
          setLabel(R.id.label_incall_last_sent_location, "Last sent location: unknown");
          setLabel(R.id.label_incall_last_sent_location_accuracy, "Last location accuracy: unknown");
        }
        setLabel(R.id.label_incall_location_update, "Location update: " + core.getLocationUpdate());
        setLabel(R.id.label_incall_location_update_limit, "Location update limit: " + core.getLocationUpdateChangedLimit());
      }
    };
    core.setLocationChangedListener(locationListener);
  }

  /**
   * The keyboard counts as shown when the root view extends more than 150 dp below the visible
   * frame; at density 2.0 the threshold is 300 px, so a 400 px gap counts and a 100 px gap does
   * not.
   */
  private boolean isKeyboardShown(View rootView) {
    final int softKeyboardHeight = 150;
    Rect r = new Rect();
    rootView.getWindowVisibleDisplayFrame(r);
    DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
    int heightDiff = rootView.getBottom() - r.bottom;
    return heightDiff > softKeyboardHeight * dm.density;
  }

  private void setupDisplayText(TextView textView, int textColor, float textSize) {
    textView.setTextColor(textColor);
    textView.setTextSize(textSize);
    // Util's result is compared with white: a white result gives a black shadow and anything else
    // a white one, with radius 10 and no offset.
    int textColorNeeded = Util.textColorNeedsToChange(textColor, Color.WHITE);
    textView.setShadowLayer(10, 0, 0, textColorNeeded == Color.WHITE ? Color.BLACK : Color.WHITE);
  }

  /**
   * Ids missing from the current layout are skipped silently, so one method serves every layout
   * variant.
   */
  private void setLabel(int id, String text) {
    TextView tv = (TextView) findViewById(id);
    if (tv != null) {
      tv.setText(text);
    }
  }

  /**
   * A null lookup is ignored, as in setLabel.
   */
  private void setVisibility(int id, int visible) {
    View v = findViewById(id);
    if (v != null) {
      v.setVisibility(visible);
    }
  }

  /**
   * The banner fades every 70 ms after a 70 ms delay; view updates are posted from the timer
   * thread to the UI handler.
   */
  private void startKnockKnockNotification() {
    if (knockKnockTimer != null) return; // Already running, return early
    setVisibility(R.id.view_incall_knock_knock, View.VISIBLE);
    knockKnockTicks = 20;
    knockKnockTimer = new Timer();
    knockKnockTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        Core.getInstance().getUiHandler().post(new Runnable() {
          @Override
          public void run() {
            // Post-decrement uses the old tick value. Tick 20 gives alpha 255, tick 10 gives 127
            // and tick 0 gives 0; the count then becomes -1 and resets, so one fade lasts 21
            // steps, about 1.47 s. The added RGB parts sum to 0xffffff, so only the alpha changes
            // on a white background.
            int alpha = (int) (255f * ((float) knockKnockTicks-- / 20f));
            findViewById(R.id.view_incall_knock_knock).setBackgroundColor((alpha << 24) + 0xff0000 + 0x00ff00 + 0x0000ff);
            if (knockKnockTicks < 0) knockKnockTicks = 20;
          }
        });
      }
    }, 70, 70);
  }

  /**
   * Only the timer stops here; the banner's visibility is left as it is.
   */
  private void stopKnockKnockNotification() {
    if (knockKnockTimer != null) {
      knockKnockTimer.cancel();
      knockKnockTimer.purge();
      knockKnockTimer = null;
    }
  }

  /**
   * Showing stats closes the options menu and hides both menus so the panel has the screen; a
   * phone in landscape also hides the extra options.
   */
  private void showDebugInfo() {
    getCore().setIsShowingCallOptions(false);
    updateToggleOptionsButton();
    setVisibility(R.id.incall_bottom_menu, View.GONE);
    setVisibility(R.id.incall_top_menu, View.GONE);
    if (getCore().isLandscape() && !getCore().isTablet()) {
      setVisibility(R.id.incall_extra_options, View.GONE);
    }
    setVisibility(R.id.view_incall_debug_stats, View.VISIBLE);
  }

  /**
   * Both menus return, but the landscape extra options hidden by showDebugInfo stay hidden until
   * the expand button is used.
   */
  private void hideDebugInfo() {
    setVisibility(R.id.view_incall_debug_stats, View.GONE);
    setVisibility(R.id.incall_top_menu, View.VISIBLE);
    setVisibility(R.id.incall_bottom_menu, View.VISIBLE);

    // updatePreviewView shows the preview surface or the no-webcam image, chosen by camera mute
    // state.
    if (getCore().isCallUsingVideo()) {
      updatePreviewView();
    }
  }

  /**
   * The natural orientation is landscape when an unrotated or half-turned display reports
   * landscape, or a quarter-turned one reports portrait. A tablet at ROTATION_0 reporting
   * landscape gives true; a phone at ROTATION_90 reporting landscape gives false.
   */
  private boolean isDeviceDefaultOrientationLandscape() {
    WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
    Configuration c = this.getResources().getConfiguration();
    int rotation = windowManager.getDefaultDisplay().getRotation();
    return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
        c.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
        ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
            c.orientation == Configuration.ORIENTATION_PORTRAIT);
  }

  private void addDialerNumberKey(int id, final String character) {
    View view = findViewById(id);
    // The empty click listener still makes the view clickable; sending happens in the touch
    // listener.
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Only the down action sends, so one press sends one character however long it is held;
        // returning false leaves the rest of the touch handling to the view.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          getCore().sendDtmf(character);
        }
        return false;
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();

    // With no call left there is nothing to show, so the screen closes before touching views.
    if (Core.getInstance().isCallNull()) {
      finish();
      return;
    }

    // The GL surface must be resumed along with the activity to keep rendering.
    if (videoView != null) ((GLSurfaceView) videoView).onResume();

    // onPause stopped the knock knock timer; a banner still shown gets it back, so a tap on it works.
    if (findViewById(R.id.view_incall_knock_knock).getVisibility() == View.VISIBLE) {
      startKnockKnockNotification();
    }

    if (androidVideoImpl != null) {
      // Setting the window here and clearing it in onPause both lock on the same wrapper object.
      synchronized (androidVideoImpl) {
        Core.getInstance().setVideoWindow(androidVideoImpl);
      }
    }

    // Visibility is recomputed on every resume because media state can change while the screen is
    // paused.
    setupTextAndVideoViews(true);

    EditText sentTextNoVideo = (EditText) findViewById(R.id.edit_incall_sent_text_no_video);
    EditText sentText = (EditText) findViewById(R.id.edit_incall_sent_text);

    // The no-video field exists only in some layouts; the overlay field is set up every time, and
    // both share one watcher.
    if (findViewById(R.id.incall_text_view_no_video) != null) {
      setupSendTextView(sentTextNoVideo);
    }

    setupSendTextView(sentText);

    final View topMenu = findViewById(R.id.incall_top_menu);
    if (topMenu != null) topMenu.setVisibility(View.VISIBLE);

    // The keyboard starts hidden, and the window resizes when it opens, changing the visible frame
    // that the layout listener checks.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    for (InCallButton b : buttonList) {
      b.onResume(this);  // Call resume to treat specific buttons
    }
    // A phone in landscape starts with both menus collapsed; the expand and collapse buttons swap
    // them, and the expand button hides while they are open.
    if (getCore().isLandscape() && !getCore().isTablet()) {
      // By default, hide these buttons in landscape view
      setVisibility(R.id.incall_extra_options, View.GONE);
      setVisibility(R.id.incall_bottom_menu, View.GONE);

      findViewById(R.id.btn_incall_landscape_expand).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          setVisibility(R.id.incall_bottom_menu, View.VISIBLE);
          setVisibility(R.id.incall_extra_options, View.VISIBLE);
          setVisibility(R.id.btn_incall_landscape_expand, View.GONE);
        }
      });

      findViewById(R.id.btn_incall_landscape_collapse).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          setVisibility(R.id.incall_bottom_menu, View.GONE);
          setVisibility(R.id.incall_extra_options, View.GONE);
          setVisibility(R.id.btn_incall_landscape_expand, View.VISIBLE);
        }
      });
    }
  }

  /**
   * Cursor listeners are replaced on each call, while the shared watcher is detached first and
   * re-added at the end so repeated resumes do not make the field send every change twice.
   */
  public void setupSendTextView(final EditText textView) {
    if (textWatcher != null) {
      textView.removeTextChangedListener(textWatcher);
    }
    // This listener will put the cursor last in the typing field
    textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        EditText et = (EditText) v;
        et.setSelection(et.getText().length()); // Will set the cursor last in typing field
      }
    });
    // This listener will put the cursor last in the typing field
    textView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Runs on every key event before the key is handled, so the cursor is always at the end
        // when text is inserted.
        textView.setSelection(textView.getText().length()); // Will set the cursor last in typing field
        return false;
      }
    });

    if (textWatcher == null) {
      // This watcher listens to what the user is typing in the send text field
      // and sends the typed characters.
      textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence str, int start, int before, int count) {
          // Added characters are sent as they are, a removal is sent as backspaces.
          if (str != null) {
            // Typing "a" at the end of "hi" gives start 2, before 0 and count 1, which sends
            // subSequence(2, 3), "a". A change that shrinks the text sends one backspace per
            // removed character.
            int lengthAfter = count - before;
            if (lengthAfter >= 0) {  // We have added 'count - before' characters
              String subStr = str.subSequence(before + start, start + count).toString();
              getCore().sendText(subStr, 0);
            } else if (lengthAfter < 0) {   // We have removed characters
              // Send a backspace character for each
              for (int i = lengthAfter; i < 0; i++) {
                getCore().sendText("\b", 0);
              }
            }
          }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
          // Keep the cursor after the last character in the EditBox
          Selection.setSelection(s, s.length());
        }
      };
    }
    textView.addTextChangedListener(textWatcher);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The fade stops while paused; onResume restarts it if the banner is still visible.
    stopKnockKnockNotification();

    // The core is told the call view is no longer in front until onResume or a new instance sets
    // the flag again.
    getCore().setIsInsideCallView(false);

    if (androidVideoImpl != null) {
      synchronized (androidVideoImpl) {
        // Remove references of the video surface when app goes
        // in background
        Core.getInstance().setVideoWindow(null);
      }
    }

    // Paired with the onResume call on the same surface.
    if (videoView != null) ((GLSurfaceView) videoView).onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    Log.d("myMMXtc", "################ InCallActivity.onDestroy()");

    // The video window is released once and the field is nulled so later lifecycle code skips it.
    if (androidVideoImpl != null) {
      androidVideoImpl.release();
      androidVideoImpl = null;
    }
    // Removes the listener registered at the end of onCreate.
    getCore().removeLocationChangedListener(locationListener);
  }

  @Override
  public void onBackPressed() {
    if (getCore().isCallDtmfActive()) {
      // Hide the DTMF keyboard dialog
      Dtmf d = (Dtmf) findViewById(R.id.dialer_incall_dtmf);
      d.hideMenu();
      d.setVisibility(View.GONE);
      getCore().setIsCallDtmfActive(false);
    }
    getCore().setIsShowingCallOptions(false);
    updateToggleOptionsButton();
  }

  /**
   * Video is shown only when it is available, agreed and in use. Text placement then depends on
   * whether video is shown, the core's text setting and whether the layout has a separate no-video
   * text view.
   */
  public void setupTextAndVideoViews(boolean isInitialSetup) {
    Core core = getCore();
    Log.d("myMMXtc", "InCallActivity: Available v=" + core.isVideoAvailable() + ", a=" + core.isAudioAvailable() + ", t=" + core.isTextAvailable() +
        ", Agreed v=" + core.isVideoAgreed() + ", a=" + core.isAudioAgreed() + ", t=" + core.isTextAgreed() +
        ", CallUsing v=" + core.isCallUsingVideo() + ", a=" + core.isCallUsingAudio() + ", t=" + core.isCallUsingText());

    // True only for layouts that contain the separate no-video text area.
    boolean incallFullscreenTwoTextViews = findViewById(R.id.incall_text_view_no_video) != null ? true : false;

    if (core.isVideoAvailable() && core.isVideoAgreed() && core.isCallUsingVideo()) {
      showVideo();
    } else {
      hideVideo();
    }

    if (core.isTextAvailable() && core.isTextAgreed()) {
      if (core.isVideoAvailable() && core.isVideoAgreed() && core.isCallUsingVideo()) {
        int textSetting = core.getTextSetting();
        // With video on, setting 0 shows overlay text without a background, 1 shows it with a
        // background, and 2 hides the text; any other value leaves visibility as it was.
        switch (textSetting) {
          case 0:
            if (incallFullscreenTwoTextViews) {
              hideTabletFullscreenTextView();
              showTextView();
            } else {
              showTextView();
              hideTextBackground();
            }
            break;
          case 1:
            showTextView();
            showTextBackground();
            break;
          case 2:
            if (incallFullscreenTwoTextViews) {
              hideTabletFullscreenTextView();
            }
            hideTextView();
            hideTextBackground();
            break;
          default:
            break;
        }
      } else {
        // Text without video uses the no-video text area when the layout has one, and otherwise
        // the overlay fields with a background behind them.
        if (incallFullscreenTwoTextViews) {
          showTabletFullscreenTextView();
          hideTextView();
          hideTextBackground();
        } else {
          showTextView();
          showTextBackground();
        }
      }
    } else {
      // Without agreed text, every text view is hidden.
      if (incallFullscreenTwoTextViews) {
        hideTabletFullscreenTextView();
      }
      hideTextView();
      hideTextBackground();
    }
  }

  /**
   * The seven media combinations are mutually exclusive, so at most one block adds buttons; with
   * no media available the list stays empty. Each button is bound to a numbered slot id, and on
   * tablets the speaker toggle is added only when the device reports a phone type.
   */
  public void setupButtons() {
    Core core = getCore();
    buttonList.clear();

    if (core.isTextAvailable() && !core.isAudioAvailable() && !core.isVideoAvailable()) {
      buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_1));
    }

    if (!core.isTextAvailable() && !core.isAudioAvailable() && core.isVideoAvailable()) {
      buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_1));
      buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_2));
      buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
    }

    if (!core.isTextAvailable() && core.isAudioAvailable() && !core.isVideoAvailable()) {
      if (core.isTablet()) {
        buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_1));
        buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_2));
        if (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
          buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_3));
        }
      } else {
        buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));
        buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_2));
        buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
      }
    }

    if (core.isTextAvailable() && core.isAudioAvailable() && !core.isVideoAvailable()) {
      if (core.isTablet()) {
        buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_1));
        buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_2));
        if (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
          buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_3));
        }
      } else {
        buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));
        buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_2));
        buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
      }
    }

    if (core.isTextAvailable() && !core.isAudioAvailable() && core.isVideoAvailable()) {
      buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_1));
      buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_2));
      buttonList.add(new InCallToggleTextBackgroundButton(R.id.btn_incall_number_6));
      buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_7));
    }

    if (!core.isTextAvailable() && core.isAudioAvailable() && core.isVideoAvailable()) {
      if (core.isTablet()) {
        buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));
        // On tablets with audio and video, landscape swaps the mute-video and DTMF slots 2 and 3.
        if (core.isLandscape()) {
          buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_2));
          buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
        } else {
          buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_2));
          buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_3));
        }
        buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_4));
        if (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
          buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_5));
        }
      } else {
        buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));
        buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_2));
        buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
        buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_4));
        buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_5));
      }
    }

    if (core.isTextAvailable() && core.isAudioAvailable() && core.isVideoAvailable()) {
      if (core.isTablet()) {
        buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));
        if (core.isLandscape()) {
          buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_2));
          buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
        } else {
          buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_2));
          buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_3));
        }
        buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_4));
        if (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
          buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_5));
          buttonList.add(new InCallToggleTextBackgroundButton(R.id.btn_incall_number_6));
        } else {
          buttonList.add(new InCallToggleTextBackgroundButton(R.id.btn_incall_number_5));
        }
      } else {
        buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));
        buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_2));
        buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
        buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_4));
        buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_5));
        buttonList.add(new InCallToggleTextBackgroundButton(R.id.btn_incall_number_6));
      }
    }

    // Every button is created against this activity; onResume is sent separately by the callers.
    for (InCallButton b : buttonList) {
      b.onCreate(this);
    }
  }

  private void showVideo() {
    setVisibility(R.id.video_surface, View.VISIBLE);
    // A muted camera swaps the live preview for the no-webcam image.
    setVisibility(R.id.video_capture_surface, getCore().isCameraMuted() ? View.GONE : View.VISIBLE);
    setVisibility(R.id.image_incall_nowebcam_preview, !getCore().isCameraMuted() ? View.GONE : View.VISIBLE);
  }

  private void hideVideo() {
    setVisibility(R.id.video_surface, View.GONE);
    setVisibility(R.id.video_capture_surface, View.GONE);
    setVisibility(R.id.image_incall_nowebcam_preview, View.GONE);
  }

  /**
   * Used only by layouts that have the no-video text area.
   */
  private void showTabletFullscreenTextView() {
    setVisibility(R.id.edit_incall_sent_text_no_video, View.VISIBLE);
    setVisibility(R.id.edit_incall_received_text_no_video, View.VISIBLE);
    setVisibility(R.id.incall_text_view_no_video, View.VISIBLE);
  }

  private void hideTabletFullscreenTextView() {
    setVisibility(R.id.edit_incall_sent_text_no_video, View.GONE);
    setVisibility(R.id.edit_incall_received_text_no_video, View.GONE);
    setVisibility(R.id.incall_text_view_no_video, View.GONE);
  }

  /**
   * The received text is refreshed when the views appear, since updateReceivedText skips hidden
   * fields.
   */
  private void showTextView() {
    setVisibility(R.id.edit_incall_sent_text, View.VISIBLE);
    setVisibility(R.id.edit_incall_received_text, View.VISIBLE);
    setVisibility(R.id.incall_text_view, View.VISIBLE);
    updateReceivedText();
  }

  private void hideTextView() {
    setVisibility(R.id.edit_incall_sent_text, View.GONE);
    setVisibility(R.id.edit_incall_received_text, View.GONE);
    setVisibility(R.id.incall_text_view, View.GONE);
  }

  /**
   * Only the background image behind the overlay text is toggled.
   */
  private void showTextBackground() {
    setVisibility(R.id.image_incall_textbackground, View.VISIBLE);
  }

  private void hideTextBackground() {
    setVisibility(R.id.image_incall_textbackground, View.GONE);
  }

  /**
   * In layouts without the options menu nothing changes; otherwise the menu and the button icon
   * both follow the core's flag.
   */
  public void updateToggleOptionsButton() {
    View optionsMenu = findViewById(R.id.incall_options_menu);
    if (optionsMenu != null) {
      optionsMenu.setVisibility(getCore().isShowingCallOptions() ? View.VISIBLE : View.GONE);
      ((ImageButton) findViewById(R.id.btn_incall_toggle_options)).setImageResource(
          getCore().isShowingCallOptions() ? R.drawable.incall_button_collapse : R.drawable.incall_button_expand);
    }
  }

  /**
   * The overlay field is used when visible, otherwise the no-video field if the layout has one; a
   * hidden or absent target skips the update.
   */
  public void updateReceivedText() {
    EditText receivedText;
    if (findViewById(R.id.edit_incall_received_text).getVisibility() == View.VISIBLE) {
      receivedText = (EditText) findViewById(R.id.edit_incall_received_text);
    } else if (findViewById(R.id.incall_text_view_no_video) != null) {
      receivedText = (EditText) findViewById(R.id.edit_incall_received_text_no_video);
    } else {
      receivedText = null;
    }

    if (receivedText != null && receivedText.getVisibility() == View.VISIBLE) {
      final EditText receiveTextView = receivedText;
      // The update is posted to the field, so this method can be called from core callbacks on any
      // thread.
      receiveTextView.post(new Runnable() {
        @Override
        public void run() {
          receiveTextView.setCursorVisible(false);
          String currentReceivedChat = getCore().getCurrentReceivedChat();
          // The full received chat replaces the field's content on each call rather than being
          // appended.
          receiveTextView.setText(currentReceivedChat);
          if (currentReceivedChat.length() > 0) {
            // For "hello" the selection is set to index 4; an empty chat skips this step.
            receiveTextView.setSelection(receiveTextView.getText().toString().length() - 1);
          }
        }
      });
    }
  }

  /**
   * Without video both preview views are hidden; with video one of them is shown depending on
   * camera mute state.
   */
  public void updatePreviewView() {
    if (getCore().isCallUsingVideo()) {
      boolean cameraMuted = getCore().isCameraMuted();
      setVisibility(R.id.image_incall_nowebcam_preview, cameraMuted ? View.VISIBLE : View.GONE);
      setVisibility(R.id.video_capture_surface, !cameraMuted ? View.VISIBLE : View.GONE);
    } else {
      setVisibility(R.id.image_incall_nowebcam_preview, View.GONE);
      setVisibility(R.id.video_capture_surface, View.GONE);
    }
  }

  public void setFrontFacingCameraActive() {
    // The first front-facing camera found is chosen; with none, camera id 0 is used.
    AndroidCameraConfiguration.AndroidCamera[] cameras = AndroidCameraConfiguration.retrieveCameras();
    int cameraId = 0;
    for (AndroidCameraConfiguration.AndroidCamera camera : cameras) {
      if (camera.frontFacing) {
        cameraId = camera.id;
        break;
      }
    }
    // A return of 0 from the core is only logged; the call continues.
    if (Core.getInstance().setCameraDevice(cameraId) == 0) {
      Log.d("myMMXtc", "InCallActivity: unable to set video device");
    }
  }

  public void initStreams() {
    getCore().initOutgoingStream();
  }

  /**
   * A local hang-up turns the speaker off, releases the wakelock and ends the call, then starts a
   * message fetch and closes the screen.
   */
  public void hangup() {
    getCore().enableSpeaker(false);
    getCore().releaseWakelock();
    getCore().terminateCall();
    new GetMessagesAsyncTask().execute();
    finish();
  }

  /**
   * When the call ends elsewhere, the send fields are disabled so nothing more can be typed before
   * the screen closes; the speaker, wakelock and message fetch steps match hangup, but the call is
   * not terminated here.
   */
  public void callClosed() {
    Log.d("myMMXtc", "-- InCallActivity: call closed");
    getCore().releaseWakelock();
    findViewById(R.id.edit_incall_sent_text).setEnabled(false);
    if (findViewById(R.id.incall_text_view_no_video) != null) {
      findViewById(R.id.edit_incall_sent_text_no_video).setEnabled(false);
    }
    getCore().enableSpeaker(false);
    new GetMessagesAsyncTask().execute();
    Log.d("myMMXtc", "-- InCallActivity: calling finish");
    finish();
  }
}
