// Stand-in for Play services' Status, which no registry serves: the outcome a Result carries.
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
