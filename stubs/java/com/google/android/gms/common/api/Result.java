// Stand-in for Play services' Result, which no registry serves: what a PendingResult delivers.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
