package com.cyrevik.ceeclo.services.gpx;

/**
 * Element names for per-point extension values, all using the gpxtpx prefix.
 */
final class GPXTag {
    // The namespace the gpxtpx prefix stands for; version 2 of the extension holds speed.
    public static final String GPXTPX_NAMESPACE = "http://www.garmin.com/xmlschemas/TrackPointExtension/v2";

    // GPX extension tag names
    public static final String GPXTPX_CYCLING_CADENCE = "gpxtpx:cad";

    public static final String GPXTPX_CYCLING_SPEED = "gpxtpx:speed";

    public static final String GPXTPX_HEART_RATE = "gpxtpx:hr";

    public static final String GPXTPX_TRACK_POINT_EXTENSION = "gpxtpx:TrackPointExtension";
}
