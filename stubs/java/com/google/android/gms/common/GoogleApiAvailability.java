// Stand-in for Play services' GoogleApiAvailability, which no registry serves. The status is what the host (the start,
// or a test) has put in the app's SharedPreferences file "com.google.android.gms" under "status" (an int of
// ConnectionResult); SUCCESS when none is set. The error dialog's button asks for the fix with
// startActivityForResult(ACTION_RESOLVE, requestCode), so the answer comes back to the activity.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

public class GoogleApiAvailability {
    public static final String PREFS = "com.google.android.gms";
    public static final String PREF_STATUS = "status";
    public static final String ACTION_RESOLVE = "com.google.android.gms.common.RESOLVE";
    public static final String EXTRA_ERROR_CODE = "error_code";

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(PREF_STATUS, ConnectionResult.SUCCESS);
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public Dialog getErrorDialog(final Activity activity, final int errorCode, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available (error " + errorCode + ").");
        if (isUserResolvableError(errorCode)) {
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startActivityForResult(
                    new Intent(ACTION_RESOLVE).putExtra(EXTRA_ERROR_CODE, errorCode), requestCode));
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder.create();
    }
}
