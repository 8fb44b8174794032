/*
 * Stand-in for Google Play services (a sign-in service, not rebuilt here). connect() answers on the
 * main thread: connected when the device has a signed-in account, else failed with a resolution
 * that starts the account picker; a connected client's connect() does nothing. The account the user
 * picks is set by whoever plays the picker.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * connect() only checks the static default account, and onConnectionSuspended is never called.
 */
public class GoogleApiClient {

    public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient();
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListeners.add(listener);
            return this;
        }

        /**
         * The API is ignored, and build() never requires one, while Play services' build() throws
         * when no addApi() was made.
         */
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * The scope is ignored.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private static String defaultAccount;

    private final List<ConnectionCallbacks> callbacks = new CopyOnWriteArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> failedListeners = new CopyOnWriteArrayList<OnConnectionFailedListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    /** The device's signed-in account, null when none: the account picker sets it. */
    public static synchronized void setDefaultAccount(String accountName) {
        defaultAccount = accountName;
    }

    public static synchronized String getDefaultAccount() {
        return defaultAccount;
    }

    public void connect() {
        // Only a finished connection is skipped: a second connect() before the posted run queues
        // another attempt, where Play services ignores connect() while connecting.
        if (connected) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = getDefaultAccount() != null;
                if (connected) {
                    for (ConnectionCallbacks callback : callbacks) {
                        callback.onConnected(null);
                    }
                } else {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(ACTION_CHOOSE_ACCOUNT));
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.remove(callback);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }
}
