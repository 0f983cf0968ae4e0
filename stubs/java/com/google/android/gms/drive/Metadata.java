// Stand-in for the Drive Android API's Metadata, which no registry serves.
package com.google.android.gms.drive;

public abstract class Metadata {

    public abstract String getAlternateLink();
}
