/*
 * On an instance ID token refresh, starts GcmRegistrationService to run the cloud registration
 * task again.
 */
package se.dalnetro.mymmxtc.base;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmInstanceIdService extends InstanceIDListenerService {
	
	@Override
	public void onTokenRefresh() {
		Intent intent = new Intent(this, GcmRegistrationService.class);
		startService(intent);
	}

}
