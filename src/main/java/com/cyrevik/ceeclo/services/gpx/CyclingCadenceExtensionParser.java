package com.cyrevik.ceeclo.services.gpx;

/**
 * Writes the cadence that MainActivity stores in each waypoint under "cad" as gpxtpx:cad.
 */
public class CyclingCadenceExtensionParser extends TrackPointExtensionParser {
    public CyclingCadenceExtensionParser() {
        super("cad", GPXTag.GPXTPX_CYCLING_CADENCE);
    }
}
