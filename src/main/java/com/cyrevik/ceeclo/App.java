/*
 * Holds process-wide static settings and connection flags that activities and the Bluetooth
 * callback read and write directly. init loads the two feature toggles from saved preferences,
 * defaulting to enabled, and sets all four connection flags to false, so it has to run before any
 * of these fields are read.
 */
package com.cyrevik.ceeclo;

import android.content.Context;

import com.cyrevik.ceeclo.services.SharedPreferencesHelper;
import com.cyrevik.ceeclo.services.gpx.GPXTracker;

public class App {
    public final static String MEASUREMENT_SYSTEM_METRICS = "Metrics";
    public final static String MEASUREMENT_SYSTEM_IMPERIAL = "Imperial";
    /**
     * Order matters here because the settings dialog maps the tapped item index straight into this
     * array.
     */
    public final static String[] MEASUREMENT_SYSTEMS = new String[] {MEASUREMENT_SYSTEM_METRICS, MEASUREMENT_SYSTEM_IMPERIAL};

    public static boolean isGraphsEnabled;
    public static boolean isGPSEnabled;

    public static boolean isGPSConnected;
    public static boolean isHeartRateSensorConnected;
    public static boolean isCadenceSensorConnected;
    public static boolean isSpeedSensorConnected;

    public static GPXTracker gpxTracker;


    public static void init(Context context) {
        isGraphsEnabled = SharedPreferencesHelper.readBoolean(context, SharedPreferencesHelper.IS_GRAPHS_ENABLED, true);
        isGPSEnabled = SharedPreferencesHelper.readBoolean(context, SharedPreferencesHelper.IS_GPS_ENABLED, true);

        isGPSConnected = false;
        isHeartRateSensorConnected = false;
        isCadenceSensorConnected = false;
        isSpeedSensorConnected = false;
    }

    public static boolean isGPXTrackerStarted() {
        // Returns false while no tracker has been assigned, so callers need no null check of their
        // own.
        return gpxTracker != null && gpxTracker.getState() == GPXTracker.State.STARTED;
    }
}
