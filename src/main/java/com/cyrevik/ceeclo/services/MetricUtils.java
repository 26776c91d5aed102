/*
 * Unit conversions for speed and distance, and a straight-line distance between two Android
 * locations.
 */
package com.cyrevik.ceeclo.services;

import android.location.Location;

public class MetricUtils {
    public static float metersPerSecondToKilometersPerHour(float metersPerSecond) {
        return metersPerSecond * 3.6f;
    }

    /**
     * 90 rpm on a 2000 mm wheel is 180000 mm/min, 0.18 km/min, 10.8 km/h.
     */
    public static double computeKilometersPerHour(int rpm, int wheelCircumferenceInMillimeters) {
        int millimetersPerMinute = rpm * wheelCircumferenceInMillimeters;
        double kilometersPerMinute = millimetersPerMinute / 1e6;
        return kilometersPerMinute * 60;
    }

    public static double distanceBetween(Location a, Location b) {
        float[] result = {0.0f};
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), result);

        // Truncates to whole meters, so 12.9 m comes back as 12.0.
        return (int)result[0];
    }

    public static double kilometersToMiles(double value) {
        return value / 1.609344;
    }
}
