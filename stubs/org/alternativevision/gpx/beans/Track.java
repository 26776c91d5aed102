package org.alternativevision.gpx.beans;

import java.util.ArrayList;

/**
 * Stand-in for the GPX library's track bean, which no registry serves: a named list of points.
 */
public class Track {
    private String name;
    private ArrayList<Waypoint> trackPoints;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Waypoint> getTrackPoints() {
        return trackPoints;
    }

    public void setTrackPoints(ArrayList<Waypoint> trackPoints) {
        this.trackPoints = trackPoints;
    }
}
