// Stand-in for the Drive Android API's OpenFileActivityBuilder, which no registry serves: build() gives an
// IntentSender for ACTION_OPEN_FILE; whatever answers it (the host, or a test) returns the picked file's DriveId
// under EXTRA_RESPONSE_DRIVE_ID.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {
    public static final String ACTION_OPEN_FILE = "com.google.android.gms.drive.OPEN_FILE";
    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    public IntentSender build(GoogleApiClient apiClient) {
        return PendingIntent.getActivity(apiClient.getContext(), 0, new Intent(ACTION_OPEN_FILE),
                PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}
