package org.alternativevision.gpx.extensions;

import org.alternativevision.gpx.beans.Waypoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the GPX library's extension parser type, which no registry serves: GPXParser hands
 * each registered parser every track point it writes.
 */
public interface IExtensionParser {
    /**
     * Writes this parser's part of the waypoint into the point's extensions element.
     */
    void writeWaypointExtensionData(Element extensions, Waypoint waypoint, Document document);
}
