package com.cyrevik.ceeclo.services.gpx;

import javax.xml.XMLConstants;

import org.alternativevision.gpx.beans.Waypoint;
import org.alternativevision.gpx.extensions.IExtensionParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Writes one value that MainActivity's tick stores in a waypoint under extensionKey, as a child of
 * the point's single gpxtpx:TrackPointExtension element. A point without that value gets nothing.
 */
abstract class TrackPointExtensionParser implements IExtensionParser {
    private final String extensionKey;
    private final String tag;

    TrackPointExtensionParser(String extensionKey, String tag) {
        this.extensionKey = extensionKey;
        this.tag = tag;
    }

    @Override
    public void writeWaypointExtensionData(Element extensions, Waypoint waypoint, Document document) {
        Object value = waypoint.getExtensionData(extensionKey);
        if (value == null) {
            return;
        }

        Element trackPointExtension;
        NodeList existing = extensions.getElementsByTagName(GPXTag.GPXTPX_TRACK_POINT_EXTENSION);
        if (existing.getLength() > 0) {
            trackPointExtension = (Element) existing.item(0);
        } else {
            // Declared once on the root, so that every point's elements read as namespaced XML.
            document.getDocumentElement().setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:gpxtpx", GPXTag.GPXTPX_NAMESPACE);
            trackPointExtension = document.createElementNS(GPXTag.GPXTPX_NAMESPACE, GPXTag.GPXTPX_TRACK_POINT_EXTENSION);
            extensions.appendChild(trackPointExtension);
        }

        Element element = document.createElementNS(GPXTag.GPXTPX_NAMESPACE, tag);
        element.setTextContent(String.valueOf(value));
        trackPointExtension.appendChild(element);
    }
}
