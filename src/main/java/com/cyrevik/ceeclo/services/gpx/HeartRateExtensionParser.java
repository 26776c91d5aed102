package com.cyrevik.ceeclo.services.gpx;

/**
 * Writes the heart rate that MainActivity stores in each waypoint under "hr" as gpxtpx:hr.
 */
public class HeartRateExtensionParser extends TrackPointExtensionParser {
    public HeartRateExtensionParser() {
        super("hr", GPXTag.GPXTPX_HEART_RATE);
    }
}
