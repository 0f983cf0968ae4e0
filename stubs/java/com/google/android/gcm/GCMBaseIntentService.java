// Stand-in for the old GCM client's GCMBaseIntentService, which no registry serves. Intents the host (or a test)
// sends to the service are handed to the callbacks: RECEIVE -> onMessage; REGISTRATION with an "error",
// "unregistered" or "registration_id" extra -> onError, onUnregistered or onRegistered. It registers nowhere itself.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + String.join(",", senderIds));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(this, intent);
        } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");
            String registrationId = intent.getStringExtra("registration_id");
            if (error != null) {
                onError(this, error);
            } else if (unregistered != null) {
                onUnregistered(this, unregistered);
            } else if (registrationId != null) {
                onRegistered(this, registrationId);
            }
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
