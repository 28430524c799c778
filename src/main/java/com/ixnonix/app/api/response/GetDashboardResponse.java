/*
 * Builds a list of TheftDashboard objects from an XML response, but only when the status read by
 * the BasicApiResponse constructor is 1. For each "Response" element it looks for a "Dashboards"
 * child, and each "Dashboard" element below that becomes one TheftDashboard filled from its Name,
 * LocationID, Stolen, LastAccessed, LastAccessedBy, LastAccessedIp and Shredded children. Tag
 * names match without regard to case, and unknown tags are ignored. A response built from a status
 * and message carries no list.
 */
package com.ixnonix.app.api.response;

import com.ixnonix.app.types.TheftDashboard;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This response gathers all dashboard information of all locations accessible by logged user.
 * 
 **/
public class GetDashboardResponse extends BasicApiResponse {
	/**
	 * Stays null when the status is not 1, when no "Dashboards" tag appears, or when the
	 * status/message constructor is used. It is an empty list when "Dashboards" has no "Dashboard"
	 * children.
	 */
	private List<TheftDashboard> dashboards;

	public GetDashboardResponse(Document doc) {
		super(doc);
		if (super.getStatus() == 1) {
			NodeList items = doc.getElementsByTagName("Response");
			for (int i = 0; i < items.getLength(); i++) {
				Node item = items.item(i);
				NodeList tags = item.getChildNodes();
				for (int j = 0; j < tags.getLength(); j++) {
					Node tag = tags.item(j);
					String tagName = tag.getNodeName();
					if (tagName.equalsIgnoreCase("Dashboards")) {
						NodeList dashboardTags = tag.getChildNodes();
						// A fresh list is made for every "Dashboards" tag, so if several appear,
						// even under different "Response" elements, only the entries of the last
						// one remain.
						dashboards = new ArrayList<TheftDashboard>();
						for (int k = 0; k < dashboardTags.getLength(); k++) {
							Node dashboardTag = dashboardTags.item(k);
							String dashboardTagName = dashboardTag.getNodeName();
							if (dashboardTagName.equalsIgnoreCase("Dashboard")) {
								NodeList infoTags = dashboardTag.getChildNodes();
								TheftDashboard dash = new TheftDashboard();
								for (int l = 0; l < infoTags.getLength(); l++) {
									Node infoTag = infoTags.item(l);
									String infoTagName = infoTag.getNodeName();
									if (infoTagName.equalsIgnoreCase("Name")) {
										// Joins the values of all child nodes, so a name split
										// across several text or CDATA nodes is kept whole. An
										// empty Name element gives an empty string.
										StringBuilder value = new StringBuilder();
										NodeList nl = infoTag.getChildNodes();
										for (int in = 0; in < nl.getLength(); in++)
											value.append(nl.item(in).getNodeValue().toString());
										dash.setName(value.toString());
									} else if (infoTagName.equalsIgnoreCase("LocationID")) {
										// Empty elements have no first child and are skipped,
										// which leaves that field at the TheftDashboard default.
										if (infoTag.getFirstChild() != null)
											dash.setLocationID(infoTag.getFirstChild().getNodeValue().toString());
									} else if (infoTagName.equalsIgnoreCase("Stolen")) {
										// Boolean.parseBoolean gives true only for "true" in any
										// case, so "1" or "yes" give false.
										if (infoTag.getFirstChild() != null)
											dash.setStolen(Boolean.parseBoolean(infoTag.getFirstChild().getNodeValue().toString()));
									} else if (infoTagName.equalsIgnoreCase("LastAccessed")) {
										// Integer.parseInt throws NumberFormatException on
										// non-numeric text, and that exception leaves the
										// constructor.
										if (infoTag.getFirstChild() != null)
											dash.setLastAccessed(Integer.parseInt(infoTag.getFirstChild().getNodeValue().toString()));
									} else if (infoTagName.equalsIgnoreCase("LastAccessedBy")) {
										if (infoTag.getFirstChild() != null)
											dash.setLastAccessedBy(infoTag.getFirstChild().getNodeValue().toString());
									} else if (infoTagName.equalsIgnoreCase("LastAccessedIp")) {
										if (infoTag.getFirstChild() != null)
											dash.setLastAccessedIp(infoTag.getFirstChild().getNodeValue().toString());
									} else if (infoTagName.equalsIgnoreCase("Shredded")) {
										if (infoTag.getFirstChild() != null)
											dash.setShredded(Boolean.parseBoolean(infoTag.getFirstChild().getNodeValue().toString()));
									}
								}
								// Added even when none of its child tags matched.
								dashboards.add(dash);
							}
						}
					}
				}
			}
		}
	}

	public GetDashboardResponse(int status, String message) {
		super(status, message);
	}

	/**
	 * Sets dashboard list
	 *
	 * @param dashboards list of <code>TheftDashboard</code>
	 */
	public void setDashboardList(List<TheftDashboard> dashboards) {
		this.dashboards = dashboards;
	}

	/**
	 * Gets dashboard list
	 *
	 * @return list of <code>TheftDashboard</code>
	 */
	public List<TheftDashboard> getDashboardList() {
		return this.dashboards;
	}
}
