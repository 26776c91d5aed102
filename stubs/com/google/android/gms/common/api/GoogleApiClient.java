/*
 * In this stub, connect() always reports onConnected, with a null bundle, on the main looper, and
 * the builder drops failure listeners, so onConnectionFailed never comes, unlike the real client,
 * which can fail to reach Google Play services.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

/**
 * Plain stand-in for Google Play services' client, whose real one needs the phone's Play services
 * app. connect() reports onConnected to the callbacks on the main thread once the caller has
 * returned; disconnect() ends that.
 */
public class GoogleApiClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<ConnectionCallbacks> connectionCallbacks;

    private final Runnable reportConnected = new Runnable() {
        @Override
        public void run() {
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                callbacks.onConnected(null);
            }
        }
    };

    private GoogleApiClient(ArrayList<ConnectionCallbacks> connectionCallbacks) {
        this.connectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        handler.post(reportConnected);
    }

    public void disconnect() {
        handler.removeCallbacks(reportConnected);
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult connectionResult);
    }

    public static class Builder {
        private final ArrayList<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(connectionCallbacks);
        }
    }
}
