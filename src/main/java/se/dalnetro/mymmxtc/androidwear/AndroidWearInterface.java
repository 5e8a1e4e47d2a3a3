/*
 * Posts local notifications, but only after a connection to the wearable API has been made through
 * Google Play services. showNotification wraps its work in an action, runIfConnected starts a new
 * thread that connects the one shared client, and the connection callback runs the action and then
 * disconnects. clearNotification cancels directly without touching the client. If Play services
 * are unavailable, the notification is skipped and only a debug line is logged.
 */
package se.dalnetro.mymmxtc.androidwear;

import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public class AndroidWearInterface {

    /**
     * Built lazily by getClient and shared by every runIfConnected thread; it is connected and
     * disconnected around each action rather than kept open.
     */
    private static GoogleApiClient apiClient;

    /**
     * Returns null if the result is null, otherwise the ids of nodes connected right now, possibly
     * none; await blocks the calling thread, so this must run off the main thread.
     */
    private static List<String> getConnectedDeviceIds(GoogleApiClient googleApiClient) {
        NodeApi.GetConnectedNodesResult connectedNodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
        if (connectedNodes == null) return null;
        List<String> nodes = new ArrayList<String>();
        for (Node node : connectedNodes.getNodes()) {
            nodes.add(node.getId());
        }
        return nodes;
    }

    private static synchronized GoogleApiClient getClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(myMMXtcApplication.getInstance())
                    .addApi(Wearable.API).build();
        }
        return apiClient;
    }

    private static void runIfConnected(final AndroidWearAction action)
    {
        if (isGooglePlayServicesSupported()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final GoogleApiClient client = getClient();
                    // The callback is registered before connect so the connection event reaches
                    // it, and it removes itself when it fires so later calls do not run old
                    // actions again.
                    client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnectionSuspended(int i) {
                            // A suspended connection drops the action without running it.
                            client.unregisterConnectionCallbacks(this);
                            client.disconnect();
                        }

                        @Override
                        public void onConnected(Bundle bundle) {
                            client.unregisterConnectionCallbacks(this);
                            // disconnect follows only after the action has returned.
                            action.run();
                            client.disconnect();
                        }
                    });
                    client.connect();
                }
            }).start();
        } else {
               Log.d("myMXMtc","isGooglePlayServicesSupported = false");
        }
    }

    public static void showNotification(final String title, final String message, final int notificationId) {
        runIfConnected(new AndroidWearAction() {
            @Override
            public void run() {
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(myMMXtcApplication.getInstance())
                                .setSmallIcon(R.drawable.app_icon)
                                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000})
                                .setContentTitle(title)
                                .setContentText(message);

                // Reusing a notificationId replaces the earlier notification, and
                // clearNotification cancels it by that same id.
                NotificationManagerCompat.from(myMMXtcApplication.getInstance()).notify(notificationId, notificationBuilder.build());
            }
        });
    }

    public static void clearNotification(int notificationId) {
        NotificationManagerCompat.from(myMMXtcApplication.getInstance()).cancel(notificationId);
    }

    public static boolean isGooglePlayServicesSupported() {

        // Check that Google Play services are available
        final int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(myMMXtcApplication.getInstance());

        // Any result other than SUCCESS counts as unsupported, including results the user could
        // resolve by updating.
        return (resultCode == ConnectionResult.SUCCESS);
    }

}
