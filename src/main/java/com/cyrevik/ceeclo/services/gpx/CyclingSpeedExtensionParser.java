package com.cyrevik.ceeclo.services.gpx;

/**
 * Writes the speed that MainActivity stores in each waypoint under "speed" as gpxtpx:speed.
 */
public class CyclingSpeedExtensionParser extends TrackPointExtensionParser {
    public CyclingSpeedExtensionParser() {
        super("speed", GPXTag.GPXTPX_CYCLING_SPEED);
    }
}
