/*
 * Holds only position, elevation, time and extension values; the GPX library's waypoint bean also
 * has name, description and more.
 */
package org.alternativevision.gpx.beans;

import java.util.Date;
import java.util.HashMap;

/**
 * Stand-in for the GPX library's point bean, which no registry serves. A value left unset is null
 * and is not written.
 */
public class Waypoint {
    private Double latitude;
    private Double longitude;
    private Double elevation;
    private Date time;
    private HashMap<String, Object> extensionData = new HashMap<>();

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getElevation() {
        return elevation;
    }

    public void setElevation(Double elevation) {
        this.elevation = elevation;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void addExtensionData(String key, Object data) {
        extensionData.put(key, data);
    }

    public Object getExtensionData(String key) {
        return extensionData.get(key);
    }
}
