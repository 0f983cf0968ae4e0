package com.bralara.classmessenger;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Play services calls this when the token rotates, and all work is handed to
 * RegistrationIntentService.
 */
public class CustomInstanceIDListenerService extends InstanceIDListenerService{
	private static final String TAG = "CustomInstanceIDLS";

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Run the registration again for the new token.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
