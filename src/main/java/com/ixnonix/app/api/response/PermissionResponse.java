/*
 * Reads the permissions that users hold on a location from an XML reply, parsing only when the
 * inherited status is 1. Each "Permission" element under a "Permissions" tag becomes one
 * Permission. Its names and email are copied as text, Status and Access become enum constants
 * through Enum.valueOf, Path becomes text with an empty value replaced by "/", and the Allow* tags
 * become booleans. Tag names match without regard to case, but enum values must match the constant
 * names exactly.
 */
package com.ixnonix.app.api.response;

import com.ixnonix.app.types.Permission;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gathers Location permissions of a user or all users of a location
 * 
 */
public class PermissionResponse extends BasicApiResponse {
	/**
	 * Null unless a "Permissions" tag was parsed or setPermissions was called. It is an empty list
	 * when "Permissions" has no "Permission" children.
	 */
	private List<Permission> lPermissions;

	public PermissionResponse(Document doc) {
		super(doc);
		if (super.getStatus() == 1) {
			NodeList items = doc.getElementsByTagName("Response");
			for (int i = 0; i < items.getLength(); i++) {
				Node item = items.item(i);
				NodeList tags = item.getChildNodes();
				for (int j = 0; j < tags.getLength(); j++) {
					Node tag = tags.item(j);
					String tagName = tag.getNodeName();
					if (tagName.equalsIgnoreCase("Permissions")) {
						NodeList permissionTags = tag.getChildNodes();
						// Each "Permissions" tag starts a new list, so with several such tags only
						// the last one's entries remain.
						lPermissions = new ArrayList<Permission>();
						for (int k = 0; k < permissionTags.getLength(); k++) {
							Node permissionTag = permissionTags.item(k);
							String permissionTagName = permissionTag.getNodeName();
							if (permissionTagName.equalsIgnoreCase("Permission")) {
								NodeList infoTags = permissionTag.getChildNodes();
								Permission permission = new Permission();
								for (int l = 0; l < infoTags.getLength(); l++) {
									Node infoTag = infoTags.item(l);
									String infoTagName = infoTag.getNodeName();
									if (infoTagName.equalsIgnoreCase("Firstname")) {
										if (infoTag.getFirstChild() != null)
											permission.setFirstname(infoTag.getFirstChild().getNodeValue().toString());
									} else if (infoTagName.equalsIgnoreCase("Lastname")) {
										if (infoTag.getFirstChild() != null)
											permission.setLastname(infoTag.getFirstChild().getNodeValue().toString());
									} else if (infoTagName.equalsIgnoreCase("Email")) {
										// Email joins the values of all child nodes, so an address
										// split across text nodes stays whole. An empty element
										// yields "".
										StringBuilder value = new StringBuilder();
										NodeList nl = infoTag.getChildNodes();
										for (int in = 0; in < nl.getLength(); in++)
											value.append(nl.item(in).getNodeValue().toString());
										permission.setEmail(value.toString());
									} else if (infoTagName.equalsIgnoreCase("Status")) {
										// Enum.valueOf needs the exact, case-sensitive constant
										// name. Any other text throws IllegalArgumentException,
										// which leaves the constructor.
										if (infoTag.getFirstChild() != null)
											permission.setStatus(Enum.valueOf(Permission.Status.class, infoTag.getFirstChild().getNodeValue().toString()));
									} else if (infoTagName.equalsIgnoreCase("Path")) {
										if (infoTag.getFirstChild() != null) {
											String p = infoTag.getFirstChild().getNodeValue().toString();
											// An empty text value is stored as "/". An element
											// with no child at all never reaches this point and
											// leaves the path unset.
											if (p.isEmpty()) p = "/";
											permission.setPath(p);
										}
									} else if (infoTagName.equalsIgnoreCase("Access")) {
										// Same exact-name rule as Status: the text must equal a
										// Permission.Access constant name.
										if (infoTag.getFirstChild() != null)
											permission.setAccess(Enum.valueOf(Permission.Access.class, infoTag.getFirstChild().getNodeValue().toString()));
									} else if (infoTagName.equalsIgnoreCase("AllowInvite")) {
										// Only "true", ignoring case, gives true; every other
										// value gives false.
										if (infoTag.getFirstChild() != null)
											permission.setAllowInvite(Boolean.parseBoolean(infoTag.getFirstChild().getNodeValue().toString()));
									} else if (infoTagName.equalsIgnoreCase("AllowFolderLink")) {
										if (infoTag.getFirstChild() != null)
											permission.setAllowFolderLink(Boolean.parseBoolean(infoTag.getFirstChild().getNodeValue().toString()));
									} else if (infoTagName.equalsIgnoreCase("AllowWidget")) {
										if (infoTag.getFirstChild() != null)
											permission.setAllowWidget(Boolean.parseBoolean(infoTag.getFirstChild().getNodeValue().toString()));
									} else if (infoTagName.equalsIgnoreCase("AllowTransferOwner")) {
										if (infoTag.getFirstChild() != null)
											permission.setAllowTransferOwner(Boolean.parseBoolean(infoTag.getFirstChild().getNodeValue().toString()));
									} else if (infoTagName.equalsIgnoreCase("AllowChangeSettings")) {
										if (infoTag.getFirstChild() != null)
											permission.setAllowChangeSettings(Boolean.parseBoolean(infoTag.getFirstChild().getNodeValue().toString()));
									} else if (infoTagName.equalsIgnoreCase("AllowEmail2Folder")) {
										if (infoTag.getFirstChild() != null)
											permission.setAllowEmail2Folder(Boolean.parseBoolean(infoTag.getFirstChild().getNodeValue().toString()));
									}
								}
								// Added even when none of its child tags matched, so fields can be
								// left at their defaults.
								lPermissions.add(permission);
							}
						}
					}
				}
			}
		}
	}

	public PermissionResponse(int status, String message) {
		super(status, message);
	}

	/**
	 * sets a list of permissions
	 *
	 * @param lPermissions list of <code>Permission</code>
	 */
	public void setPermissions(List<Permission> lPermissions) {
		this.lPermissions = lPermissions;
	}

	/**
	 * gets a list permissions
	 *
	 * @return list of <code>Permission</code>
	 */
	public List<Permission> getPermissions() {
		return lPermissions;
	}
}
