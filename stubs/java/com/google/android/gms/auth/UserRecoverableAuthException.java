// Stand-in for Play services' UserRecoverableAuthException, which no registry serves; google-api-client-android's
// GoogleAccountCredential catches it and reads its intent.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
