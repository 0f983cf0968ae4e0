// Stand-in for Play services' GoogleAuthException, which no registry serves; google-api-client-android's
// GoogleAccountCredential catches it.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
