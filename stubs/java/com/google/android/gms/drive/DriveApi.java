// Stand-in for the Drive Android API's DriveApi, which no registry serves.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

public interface DriveApi {

    DriveFile getFile(GoogleApiClient apiClient, DriveId id);

    OpenFileActivityBuilder newOpenFileActivityBuilder();
}
