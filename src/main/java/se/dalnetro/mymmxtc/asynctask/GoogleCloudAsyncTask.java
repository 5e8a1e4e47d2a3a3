/*
 * Registers the device for Google Cloud Messaging and passes the token on, or, when created with
 * exiting true, deletes the instance ID so its tokens stop working.
 */
package se.dalnetro.mymmxtc.asynctask;

import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.util.HashMap;

import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public class GoogleCloudAsyncTask extends BaseAsyncTask {

    private String sipAddress;
    private String authorizedEntity;
    private boolean exiting;

    public GoogleCloudAsyncTask(String sipAddress, String authorizedEntity) {
        super();
        this.sipAddress = sipAddress;
        this.authorizedEntity = authorizedEntity;
        this.exiting = false;
    }

    /**
     * Leaves sipAddress and authorizedEntity null, so the registering branch needs the
     * two-argument constructor.
     */
    public GoogleCloudAsyncTask(boolean exiting) {
        this.exiting = exiting;
    }

    @Override
    protected HashMap<?, ?> doInBackground(Void... params) {

        try {
            InstanceID instanceID = InstanceID.getInstance(myMMXtcApplication.getContext());
            if (exiting) {
                Log.d("myMMXtc", "GoogleCloudRegisterAsyncTask unregister");
                instanceID.deleteInstanceID();
            } else {
                // getToken blocks while it fetches the token, so it runs here off the main thread;
                // a non-null token is saved in Core before SetNotificationTokenAsyncTask is
                // started with it and sipAddress.
                String token = instanceID.getToken(this.authorizedEntity,"GCM");
                Log.d("myMMXtc", "GoogleCloudRegisterAsyncTask token: " + token);
                if (token != null) {
                    Core.getInstance().setGcmToken(token);
                    new SetNotificationTokenAsyncTask(this.sipAddress,token).execute();
                } else {
                    Log.d("myMMXtc", "GoogleCloudRegisterAsyncTask returned null token");
                }
            }
        } catch (Exception e) {
            // Every failure is only logged, and the task always yields null.
            Log.d("myMMXtc", "GoogleCloudRegisterAsyncTask",e);
        }
        return null;
    }
}
