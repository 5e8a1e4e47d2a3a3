// Stands in for Google Play services' com.google.android.gms.iid.InstanceIDListenerService: the service that
// is told when the tokens must be fetched again. The tokens of the InstanceID stand-in never go stale, so
// onTokenRefresh is only called by whoever drives the subclass.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
