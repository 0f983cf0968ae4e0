// Stand-in for Play services' PendingResult, which no registry serves: the result is handed to the callback on the
// main thread, after the caller's current work.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public abstract class PendingResult<R extends Result> {

    protected abstract R result();

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result()));
    }
}
