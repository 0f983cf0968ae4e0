// Stand-in for the Drive Android API's DriveFile, which no registry serves.
package com.google.android.gms.drive;

public interface DriveFile extends DriveResource {
}
