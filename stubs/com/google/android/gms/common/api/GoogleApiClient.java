// Stand-in for Google Play services' GoogleApiClient (no device Play services under Robolectric).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;
import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle hint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient c;

        public Builder(Context context) {
            c = new GoogleApiClient(context);
        }

        /**
         * The API argument is ignored here, whereas Play services' builder adds it to the APIs the
         * client connects to.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks cb) {
            c.callbacks.add(cb);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
            c.failed.add(l);
            return this;
        }

        public GoogleApiClient build() {
            return c;
        }
    }

    public final Context context;

    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

    private final List<OnConnectionFailedListener> failed = new ArrayList<>();

    private boolean connecting, connected;

    GoogleApiClient(Context context) {
        this.context = context;
    }

    public void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting) {
                return;
            }
            connecting = false;
            // Success depends only on a location service being present, unlike Play services,
            // which binds to its service on the device.
            connected = context.getSystemService(Context.LOCATION_SERVICE) != null;
            if (connected) {
                for (ConnectionCallbacks cb : new ArrayList<>(callbacks)) {
                    cb.onConnected(null);
                }
            } else {
                for (OnConnectionFailedListener l : new ArrayList<>(failed)) {
                    l.onConnectionFailed(new ConnectionResult());
                }
            }
        });
    }

    public void disconnect() {
        connecting = connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks cb) {
        callbacks.remove(cb);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener l) {
        failed.remove(l);
    }
}
