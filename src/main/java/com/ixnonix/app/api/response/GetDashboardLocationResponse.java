package com.ixnonix.app.api.response;

import com.ixnonix.app.types.GeoDashboard;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetDashboardLocationResponse extends BasicApiResponse {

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
NodeList accountInfoList = tag.getChildNodes();
for (int k = 0; k < accountInfoList.getLength(); k++) {
Node accountElement = accountInfoList.item(k);
String accountString = accountElement.getNodeName();

if (accountString.equalsIgnoreCase("location")) {
NodeList fileInfoList = accountElement.getChildNodes();
geodashboard = new GeoDashboard();
for (int l = 0; l < fileInfoList.getLength(); l++) {
Node InfoTag = fileInfoList.item(l);
String InfoString = InfoTag.getNodeName();

if (InfoString.equalsIgnoreCase("LocationID")) {
if (InfoTag.getFirstChild() != null) {
    geodashboard.setLocationID(InfoTag.getFirstChild().getNodeValue().toString());
}
}
else if (InfoString.equalsIgnoreCase("City")) {
if (InfoTag.getFirstChild() != null) {
    geodashboard.setCity(InfoTag.getFirstChild().getNodeValue().toString());
}
}
else if (InfoString.equalsIgnoreCase("Latitude")) {
if (InfoTag.getFirstChild() != null) {
geodashboard.setLatitude(Float.parseFloat(InfoTag.getFirstChild().getNodeValue().toString()));
}
}
else if (InfoString.equalsIgnoreCase("Longitude")) {
if (InfoTag.getFirstChild() != null) {
    geodashboard.setLongitude(Float.parseFloat(InfoTag.getFirstChild().getNodeValue().toString()));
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
super(status, string);
}

}
