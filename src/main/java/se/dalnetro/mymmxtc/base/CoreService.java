/*
 * Long-lived service that owns the app's ongoing online/offline status notification and, while the
 * app is in background, turns incoming calls into activity launches. onCreate rebuilds the core
 * from saved preferences when none exists, then publishes itself through getInstance.
 * enterBackground and leaveBackground add and remove one CoreEventListener on the core, and
 * onTaskRemoved ends any active call and clears notifications.
 */
package se.dalnetro.mymmxtc.base;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.IncomingCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;

public class CoreService extends Service {

	public enum Status {
		online,
		offline
	};

	/**
	 * Set at the end of onCreate; null until the service has been created.
	 */
	private static CoreService instance;
	
	private Status status;
	private PendingIntent pendingIntent;
	private NotificationManager notificationManager;
	private CoreEventListener listener;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("myMMXtc", "--- Service onCreate");

		boolean clickable = false;
		// No core here means the app state is gone, so it is rebuilt and the status icon made
		// clickable; this runs before the notificationManager field is set.
		if (Core.getInstance() == null) {
			clickable = true;
			onMemoryWipe();
		}

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		status = Status.offline;

		setIconClickable(clickable);

		instance = this;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again.
		return START_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.d("myMMXtc", "CoreService: onTaskRemoved");
		Core core = Core.getInstance();
		if (core != null) {
			// canCall false is taken as a call in progress, which is ended so it does not outlive
			// the removed task.
			if (!core.canCall()) {
				Log.d("myMMXtc", "CoreService: trying to terminate active call");
				core.terminateCall();
			}
		}
		clearStatusIcon();
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static CoreService getInstance() {
		return instance;
	}

	public Status getStatus() {
		return status;
	}
	
	public void setIconClickable(boolean value) {
		Intent intent = new Intent("android.intent.action.MAIN");
		intent.putExtra("fromCoreService", true);
		intent.putExtra("clickable", value);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching broadcast intent, so the
		// latest clickable value wins.
		pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		setStatus(status);
	}

	public void setStatus(Status status) {
		if (Core.isExited()) {
			return;
		}
		// An unchanged status is a no-op, so the notification is only rebuilt on a real
		// online/offline switch.
		if (status == this.status) {
			return;
		}
		String notificationTitle = getString(R.string.app_name);
		String notificationMsg = getString(R.string.label_notification_status_offline);
		int id = R.drawable.status_offline_icon;

		this.status = status;
		if (status == Status.online) {
			id = R.drawable.status_online_icon;
			notificationMsg = getString(R.string.label_notification_status_online);
		}
		Log.d("myMMXtc", "Service setStatus=" + notificationMsg);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String CHANNEL_ID = "mymmxtc_status";

		// Channels are required from Android 8.0 on; creating the same id again does not make a
		// second channel.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Connection status", NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(getString(R.string.app_name));

			notificationManager.createNotificationChannel(channel);
		}

		Intent incomingCallIntent = new Intent(this, MainMenuActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing MainMenuActivity forward instead of
		// stacking a new one.
		incomingCallIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, incomingCallIntent, 0);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentIntent(pendingIntent)
				.setSmallIcon(id)
				.setWhen(System.currentTimeMillis())
				.setOngoing(true)
				.setContentTitle(notificationTitle)
				.setContentText(notificationMsg);

		// Fixed id 2 makes each status change replace the same ongoing notification.
		notificationManager.notify(2, notificationBuilder.build());
	}

	public void clearStatusIcon() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}

		// cancelAll removes every notification this app posted, not only the status one.
		notificationManager.cancelAll();
	}
	

	public void enterBackground() {
		Log.d("myMMXtc", "CoreService enterBackground hasListener " + (listener != null));
		// The listener is created once and reused until leaveBackground clears it.
		if (listener == null) {
			listener = new CoreEventListener() {
				@Override
				public void onIncomingCall(String address) {
					Intent mainActivity = new Intent(CoreService.this, MainMenuActivity.class);
					// NEW_TASK is needed to start an activity from a service context; the main
					// menu is brought up first so the incoming-call screen opens on top of it.
					mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					mainActivity.setAction(Intent.ACTION_MAIN);
					mainActivity.addCategory(Intent.CATEGORY_LAUNCHER);
					CoreService.this.startActivity(mainActivity);
					
					Intent incomingCallActivity = new Intent(CoreService.this, IncomingCallActivity.class);
					incomingCallActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					incomingCallActivity.setAction(Intent.ACTION_MAIN);
					incomingCallActivity.putExtra("address", address);
					CoreService.this.startActivity(incomingCallActivity);
				}
			};
		}
		Core.getInstance().addEventListener(listener);
	}
	
	public void leaveBackground() {
		Log.d("myMMXtc", "CoreService leaveBackground hasListener " + (listener != null));
		if (listener != null) {
			Core.getInstance().removeEventListener(listener);
		}
		// Cleared so the next enterBackground builds a fresh listener.
		listener = null;
	}
	
	public void onMemoryWipe()
	{
		myMMXtcApplication.getInstance().reinit();
		
		Core core = Core.getInstance();
		core.setIsBackground(true);
		core.setIsPastSplash(true);
		
		// Saved domain and credentials are used for an automatic login only when validLogin is
		// stored as true; otherwise no login starts.
		if (Preferences.get("validLogin", false)) {
			core.setDomain(Preferences.get("domain", ""));
			core.setUserInfo(Preferences.get("username", ""), Preferences.get("password", ""));
			core.getConnectionManager().login();
		}
		
		enterBackground();
	}
	
}
