// Stand-in for Play services' GoogleApiClient, which no registry serves. connect() answers on the main thread:
// onConnected when GoogleApiAvailability reports SUCCESS, otherwise onConnectionFailed with that status.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

    public abstract Context getContext();

    public abstract void connect();

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Ignored here, unlike Play services, which adds the API to the client; addScope and
         * setAccountName also drop their argument.
         */
        public Builder addApi(Api<?> api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder setAccountName(String accountName) {
            return this;
        }

        public GoogleApiClient build() {
            final List<ConnectionCallbacks> connected = new ArrayList<>(callbacks);
            final List<OnConnectionFailedListener> failed = new ArrayList<>(failedListeners);
            return new GoogleApiClient() {
                @Override
                public Context getContext() {
                    return context;
                }

                @Override
                public void connect() {
                    // Unlike Play services, no service is bound: the stored status alone decides,
                    // and a failure never carries a resolution.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                        if (status == ConnectionResult.SUCCESS) {
                            for (ConnectionCallbacks c : connected) {
                                c.onConnected(null);
                            }
                        } else {
                            for (OnConnectionFailedListener l : failed) {
                                l.onConnectionFailed(new ConnectionResult(status, null));
                            }
                        }
                    });
                }
            };
        }
    }
}
