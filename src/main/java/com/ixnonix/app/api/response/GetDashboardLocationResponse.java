/*
 * Reads dashboard location data from an API reply once the base class reports status 1. It walks
 * the Response, Locations and location elements and fills a GeoDashboard with the location ID,
 * city, latitude and longitude.
 */
package com.ixnonix.app.api.response;

import com.ixnonix.app.types.GeoDashboard;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetDashboardLocationResponse extends BasicApiResponse {

/**
 * Null for error replies and when no location element appears.
 */
private GeoDashboard geodashboard;

public GeoDashboard getGeodashboard() {
return geodashboard;
}

public void setGeodashboard(GeoDashboard geodashboard) {
this.geodashboard = geodashboard;
}

public GetDashboardLocationResponse(Document doc) {
super(doc);
if (super.getStatus() == 1) {
NodeList items = doc.getElementsByTagName("Response");
for (int i = 0; i < items.getLength(); i++) {
Node item = items.item(i);
NodeList tags = item.getChildNodes();
for (int j = 0; j < tags.getLength(); j++) {
Node tag = tags.item(j);
String tagName = tag.getNodeName();


if (tagName.equalsIgnoreCase("Locations")) {
NodeList locationTags = tag.getChildNodes();
for (int k = 0; k < locationTags.getLength(); k++) {
Node locationTag = locationTags.item(k);
String locationTagName = locationTag.getNodeName();

if (locationTagName.equalsIgnoreCase("location")) {
NodeList infoTags = locationTag.getChildNodes();
// A new GeoDashboard replaces the field for each location element, so only the last location in
// the reply is kept.
geodashboard = new GeoDashboard();
for (int l = 0; l < infoTags.getLength(); l++) {
Node infoTag = infoTags.item(l);
String infoTagName = infoTag.getNodeName();

if (infoTagName.equalsIgnoreCase("LocationID")) {
if (infoTag.getFirstChild() != null) {
    geodashboard.setLocationID(infoTag.getFirstChild().getNodeValue().toString());
}
}
else if (infoTagName.equalsIgnoreCase("City")) {
if (infoTag.getFirstChild() != null) {
    geodashboard.setCity(infoTag.getFirstChild().getNodeValue().toString());
}
}
else if (infoTagName.equalsIgnoreCase("Latitude")) {
if (infoTag.getFirstChild() != null) {
// Float.parseFloat reads the coordinate text, so "48.85" becomes 48.85f; non-numeric text throws
// NumberFormatException out of the constructor.
geodashboard.setLatitude(Float.parseFloat(infoTag.getFirstChild().getNodeValue().toString()));
}
}
else if (infoTagName.equalsIgnoreCase("Longitude")) {
if (infoTag.getFirstChild() != null) {
    geodashboard.setLongitude(Float.parseFloat(infoTag.getFirstChild().getNodeValue().toString()));
}
}
                                }
}
}
}
}
}
}
}

/**
* Where we need to create the object representation of the error
* @param status
* @param string
*/
public GetDashboardLocationResponse(int status, String string) {
// Error form carrying only the status and message; geodashboard stays null.
super(status, string);
}

}
