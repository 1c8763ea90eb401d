/*
 * Stand-in for Google Play services (absent here: it talks to the Google Play services app and
 * Google's servers). Only the members the app calls, under the names it calls them by (some are
 * the obfuscated names of the build the app was made against; the comment says which real member
 * each one is). Places answers from the small place list in KnownPlaces.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/** The client of the Google Play services APIs. Here it connects at once to the local stand-ins. */
public final class GoogleApiClient {
    private final List<ConnectionCallbacks> callbacks;
    private FragmentActivity autoManaged;
    private boolean connected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = callbacks;
    }

    /** isConnected() */
    public boolean d() {
        return connected;
    }

    /** connect(): tells the callbacks on the main thread. */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.a((Bundle) null);
                }
            }
        });
    }

    /** stopAutoManage(FragmentActivity): disconnects. */
    public void a(FragmentActivity activity) {
        if (activity == autoManaged) {
            connected = false;
            autoManaged = null;
        }
    }

    public interface ConnectionCallbacks {
        /** onConnected(Bundle) */
        void a(Bundle connectionHint);

        /** onConnectionSuspended(int) */
        void a(int cause);
    }

    public interface OnConnectionFailedListener {
        /** onConnectionFailed(ConnectionResult) */
        void a(ConnectionResult result);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private FragmentActivity autoManaged;

        public Builder(Context context) {
        }

        /** enableAutoManage(FragmentActivity, OnConnectionFailedListener): connects once built. */
        public Builder a(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManaged = activity;
            return this;
        }

        /** addConnectionCallbacks(ConnectionCallbacks) */
        public Builder a(ConnectionCallbacks callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
            return this;
        }

        /** addApi(Api) */
        public Builder a(Api api) {
            return this;
        }

        /** build() */
        public GoogleApiClient b() {
            GoogleApiClient client = new GoogleApiClient(callbacks);
            if (autoManaged != null) {
                client.autoManaged = autoManaged;
                client.connect();
            }
            return client;
        }
    }
}
