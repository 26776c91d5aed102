/*
 * This stub only writes, while the real GPXParser also parses GPX input. Its output holds only
 * tracks, each as a single trkseg of points with an extensions element that is kept only when a
 * registered parser fills it.
 */
package org.alternativevision.gpx;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.alternativevision.gpx.extensions.IExtensionParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the GPX library's writer, which no registry serves: writes GPX 1.1 XML with
 * javax.xml, each registered extension parser adding its part to every track point.
 */
public class GPXParser {
    private static final String GPX_NAMESPACE = "http://www.topografix.com/GPX/1/1";

    private ArrayList<IExtensionParser> extensionParsers = new ArrayList<>();

    public void addExtensionParser(IExtensionParser extensionParser) {
        extensionParsers.add(extensionParser);
    }

    public void writeGPX(GPX gpx, OutputStream out) throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().newDocument();

        Element root = document.createElementNS(GPX_NAMESPACE, "gpx");
        root.setAttribute("version", "1.1");
        root.setAttribute("creator", "GPXParser");
        document.appendChild(root);

        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        for (Track track : gpx.getTracks()) {
            Element trk = appendElement(document, root, "trk");
            appendElement(document, trk, "name").setTextContent(track.getName());
            Element trkseg = appendElement(document, trk, "trkseg");
            for (Waypoint waypoint : track.getTrackPoints()) {
                Element trkpt = appendElement(document, trkseg, "trkpt");
                if (waypoint.getLatitude() != null) {
                    trkpt.setAttribute("lat", String.valueOf(waypoint.getLatitude()));
                    trkpt.setAttribute("lon", String.valueOf(waypoint.getLongitude()));
                }
                if (waypoint.getElevation() != null) {
                    appendElement(document, trkpt, "ele").setTextContent(String.valueOf(waypoint.getElevation()));
                }
                if (waypoint.getTime() != null) {
                    appendElement(document, trkpt, "time").setTextContent(timeFormat.format(waypoint.getTime()));
                }

                Element extensions = document.createElementNS(GPX_NAMESPACE, "extensions");
                for (IExtensionParser extensionParser : extensionParsers) {
                    extensionParser.writeWaypointExtensionData(extensions, waypoint, document);
                }
                if (extensions.hasChildNodes()) {
                    trkpt.appendChild(extensions);
                }
            }
        }

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(document), new StreamResult(out));
    }

    private static Element appendElement(Document document, Element parent, String tag) {
        Element element = document.createElementNS(GPX_NAMESPACE, tag);
        parent.appendChild(element);
        return element;
    }
}
