/*
 * Builds and removes the incoming call notification. On Android O and later,
 * createNotificationChannel registers a high-importance channel with the ringtone and vibration
 * pattern, where channel settings take the place of per-notification sound and vibration.
 * showNotification posts the call notification on that channel with answer and decline actions and
 * a full-screen intent, and cancelNotification removes it by its fixed id. The vibration pattern
 * is computed once from Core's ringing timeout and cached in a static field.
 */
package se.dalnetro.mymmxtc.base;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.IncomingCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;

public class MmxNotificationManager {
    private static final String CALL_CHANNEL_ID = "MmxCallNotificationChannel";
    /**
     * The same id is used by notify and cancel, so a new call notification replaces the previous
     * one and cancel removes whichever is showing.
     */
    private static final int notificationId = 100;

    private static long[] vibratePattern;
    private static PowerManager.WakeLock wakeLock;

    public static final String DECLINE_ACTION = "DECLINE_ACTION";
    public static final String ANSWER_ACTION = "ANSWER_ACTION";

    public static void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26; below that, the builder's sound, vibration
        // and priority settings apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AudioAttributes audioAttr = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();

            CharSequence name = context.getString(R.string.label_incoming_call_notification_channel_text);
            NotificationChannel channel = new NotificationChannel(CALL_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);

            channel.enableVibration(true);
            channel.setVibrationPattern(getVibrationPatterns());
            channel.setSound(getNotificationSound(context), audioAttr);

            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    /*
    Shows a high priority incoming call notification with a full screen intent to the IncomingCallActivity.
     */
    public static void showNotification(Context context, String title, String address) {
        Intent fullScreenIntent = new Intent(context, IncomingCallActivity.class);
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fullScreenIntent.putExtra("address", address);
        // FLAG_UPDATE_CURRENT refreshes the address extra on the matching PendingIntent; without
        // it, a later call could reuse the earlier caller's address.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0,
                fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Answer launches the main menu activity in a fresh task, with ANSWER_ACTION as its
        // action, rather than sending a broadcast.
        Intent answerIntent = new Intent(context, MainMenuActivity.class);
        answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        answerIntent.setAction(ANSWER_ACTION);

        PendingIntent answerPendingIntent =
                PendingIntent.getActivity(context, 0, answerIntent, 0);

        NotificationCompat.Action.Builder answerAction = new NotificationCompat.Action.Builder(R.drawable.app_icon, context.getString(R.string.button_incoming_call_answer_accessability_text), answerPendingIntent);

        // Decline is sent as a broadcast to MmxNotificationBrodcastReceiver, which declines the
        // call without opening any screen.
        Intent declineIntent = new Intent(context, MmxNotificationBrodcastReceiver.class);
        declineIntent.setAction(MmxNotificationManager.DECLINE_ACTION);
        PendingIntent declinePendingIntent = PendingIntent.getBroadcast(context, 0, declineIntent, 0);

        NotificationCompat.Action.Builder declineAction = new NotificationCompat.Action.Builder(R.drawable.incomingcall_icon_decline, context.getString(R.string.button_incoming_call_reject_accessability_text), declinePendingIntent);

        // The ringing timeout is in seconds and setTimeoutAfter takes milliseconds, so a 30 second
        // timeout removes the notification after 30000 ms.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.service_contact_phone)
                .setTimeoutAfter(Core.getInstance().getRingingTimeout() * 1000)
                .setContentTitle(title)
                .setContentText(address)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // Visible on top of lockscreen
                .setVibrate(getVibrationPatterns())
                .setSound(getNotificationSound(context))
                .setContentIntent(fullScreenPendingIntent) // Forwards to callactivity when notification is clicked.
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setAutoCancel(true) // the notification is automatically removed from shade when the user taps it
                .addAction(answerAction.build())
                .addAction(declineAction.build());

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        notificationManager.notify(notificationId, builder.build());
    }

    public static void cancelNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(notificationId);
        // The lock is released and cleared only when held, so repeated cancels do not release the
        // same lock twice.
        if(wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private static Uri getNotificationSound(Context context) {
        // Points at the raw incomingcall resource inside this package, giving a sound Uri that
        // both the channel and the builder use.
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.incomingcall);
    }

    private static long[] getVibrationPatterns() {
        // The pattern is built only once, so later changes to the ringing timeout do not change
        // the cached array. For a timeout of 4 the array is [0, 250, 750, 250, 750]: odd indexes
        // get 250 and even indexes from 2 get 750, which the platform reads as alternating pauses
        // and vibrations.
        if (vibratePattern == null) {
            // One entry per second of ringing timeout, alternating 250 ms and 750 ms.
            int length = Core.getInstance().getRingingTimeout();
            vibratePattern = new long[length + 1];
            vibratePattern[0] = 0; // Start immediately
            for (int i = 1; i < vibratePattern.length; i++) {
                if (i % 2 == 0) {
                    vibratePattern[i] = 750;
                } else {
                    vibratePattern[i] = 250;
                }
            }
        }
        return vibratePattern;
    }

}
