// Stand-in for Play services' GoogleAuthUtil, which no registry serves; google-api-client-android's
// GoogleAccountCredential calls it for OAuth tokens. Google sign-in is not rebuilt here, so getToken always fails
// with GoogleAuthException and no Drive REST call can leave the machine; no token is ever issued, so clearToken
// has nothing to clear.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        throw new GoogleAuthException("Google sign-in is not available");
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
