package org.alternativevision.gpx.beans;

import java.util.ArrayList;

/**
 * Stand-in for the GPX library's document bean, which no registry serves: the tracks to write.
 */
public class GPX {
    private ArrayList<Track> tracks = new ArrayList<>();

    public void addTrack(Track track) {
        tracks.add(track);
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }
}
