/*
 * Collects location fixes since the last reset: each add extends a running distance by the gap to
 * the previous fix and raises the altitude peak, while speed and slope are read from the newest
 * fixes on demand. Reset clears the fixes and the peak but not distance, keeping the last fix as
 * the next origin.
 */
package com.cyrevik.ceeclo.models;

import android.location.Location;

import com.cyrevik.ceeclo.services.MetricUtils;

import java.util.ArrayList;

public class LocationRecords {
    private ArrayList<Location> records;
    private Location lastRecord;

    private double distance;

    private int maxAltitude;

    public LocationRecords() {
        reset();
    }

    public LocationRecords add(Location location) {
        records.add(location);
        lastRecord = location;
        // Must follow the list add above, since the gap is measured between the last two list
        // entries.
        distance += getLastDistanceTraveled();

        if (location.hasAltitude() && location.getAltitude() > maxAltitude) {
            maxAltitude = (int)location.getAltitude();
        }

        return this;
    }

    public final Location last() {
        return lastRecord;
    }

    public void reset() {
        records = new ArrayList<>();
        if (lastRecord != null) {
            records.add(lastRecord);
        }

        maxAltitude = 0;
    }


    private double getLastDistanceTraveled() {
        try{
            // With fewer than two fixes the index is negative, get throws, and the gap counts as
            // 0.
            Location previousLocation = records.get(records.size() - 2);
            Location currentLocation = lastRecord;
            return MetricUtils.distanceBetween(previousLocation, currentLocation);
        } catch (IndexOutOfBoundsException exception) {
            return 0;
        }
    }


    public double getSpeed() {
        if (lastRecord == null || !lastRecord.hasSpeed()) {
            return 0.0;
        }

        return MetricUtils.metersPerSecondToKilometersPerHour(lastRecord.getSpeed());
    }

    /**
     * Grade in percent between the newest fix and the one up to five entries before it, over whole
     * meters of horizontal distance: rising 3 m over 100 m gives 3.
     */
    public int getSlope() {
        Location currentLocation = records.get(Math.max(0, records.size() - 1));
        Location previousLocation = records.get(Math.max(0, records.size() - 6));
        double currentAltitude = currentLocation.getAltitude();
        double previousAltitude = previousLocation.getAltitude();
        double altitudeDifference = currentAltitude - previousAltitude;
        int distance = Math.abs((int)MetricUtils.distanceBetween(previousLocation, currentLocation));

        if (distance == 0) {
            return 0;
        }

        return (int)((altitudeDifference / distance) * 100);
    }

    public int getMaxAltitude() {
        return maxAltitude;
    }

    public double getDistance() {
        return distance;
    }
}
