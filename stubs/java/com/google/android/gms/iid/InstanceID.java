// Stand-in for Play services' InstanceID, which no registry serves. No token is made up here: getToken returns the
// token the host (the start, or a test) has put in the app's SharedPreferences file "com.google.android.gms" under
// "iid_token" - the place this stand-in's Play services keeps what it hands out. Without one it throws
// IOException("SERVICE_NOT_AVAILABLE"), as the real one does when Play services is missing.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {
    public static final String PREFS = "com.google.android.gms";
    public static final String PREF_TOKEN = "iid_token";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String token = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_TOKEN, null);
        if (token == null || token.isEmpty()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return token;
    }
}
