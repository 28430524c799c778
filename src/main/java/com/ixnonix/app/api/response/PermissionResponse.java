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
	 * Null until a "Permissions" element is parsed; a later "Permissions" element replaces the
	 * earlier list.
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
						NodeList accountInfoList = tag.getChildNodes();
						lPermissions = new ArrayList<Permission>();
						for (int k = 0; k < accountInfoList.getLength(); k++) {
							Node accountElement = accountInfoList.item(k);
							String accountString = accountElement.getNodeName();
							if (accountString.equalsIgnoreCase("Permission")) {
								NodeList fileInfoList = accountElement.getChildNodes();
								Permission permission = new Permission();
								for (int l = 0; l < fileInfoList.getLength(); l++) {
									Node InfoTag = fileInfoList.item(l);
									String InfoString = InfoTag.getNodeName();
									if (InfoString.equalsIgnoreCase("Firstname")) {
										if (InfoTag.getFirstChild() != null)
											permission.setFirstname(InfoTag.getFirstChild().getNodeValue().toString());
									} else if (InfoString.equalsIgnoreCase("Lastname")) {
										if (InfoTag.getFirstChild() != null)
											permission.setLastname(InfoTag.getFirstChild().getNodeValue().toString());
									} else if (InfoString.equalsIgnoreCase("Email")) {
										// Email is joined from all its child nodes, and an empty
										// tag gives "". Names, by contrast, are left unset when
										// empty.
										StringBuilder value = new StringBuilder();
										NodeList nl = InfoTag.getChildNodes();
										for (int in = 0; in < nl.getLength(); in++)
											value.append(nl.item(in).getNodeValue().toString());
										permission.setEmail(value.toString());
									} else if (InfoString.equalsIgnoreCase("Status")) {
										// Enum.valueOf needs the exact case-sensitive constant
										// name, and an unknown value throws
										// IllegalArgumentException out of the constructor.
										if (InfoTag.getFirstChild() != null)
											permission.setStatus(Enum.valueOf(Permission.Status.class, InfoTag.getFirstChild().getNodeValue().toString()));
									} else if (InfoString.equalsIgnoreCase("Path")) {
										// A path that is present but has no text stays unset. This
										// branch only runs when a text child exists.
										if (InfoTag.getFirstChild() != null) {
											String p = InfoTag.getFirstChild().getNodeValue().toString();
											// An empty path string is read as the root "/".
											if (p.isEmpty()) p = "/";
											permission.setPath(p);
										}
									} else if (InfoString.equalsIgnoreCase("Access")) {
										// This is also case-sensitive and throws on an unknown
										// access value.
										if (InfoTag.getFirstChild() != null)
											permission.setAccess(Enum.valueOf(Permission.Access.class, InfoTag.getFirstChild().getNodeValue().toString()));
									} else if (InfoString.equalsIgnoreCase("AllowInvite")) {
										if (InfoTag.getFirstChild() != null)
											permission.setAllowInvite(Boolean.parseBoolean(InfoTag.getFirstChild().getNodeValue().toString()));
									} else if (InfoString.equalsIgnoreCase("AllowFolderLink")) {
										if (InfoTag.getFirstChild() != null)
											permission.setAllowFolderLink(Boolean.parseBoolean(InfoTag.getFirstChild().getNodeValue().toString()));
									} else if (InfoString.equalsIgnoreCase("AllowWidget")) {
										if (InfoTag.getFirstChild() != null)
											permission.setAllowWidget(Boolean.parseBoolean(InfoTag.getFirstChild().getNodeValue().toString()));
									} else if (InfoString.equalsIgnoreCase("AllowTransferOwner")) {
										if (InfoTag.getFirstChild() != null)
											permission.setAllowTransferOwner(Boolean.parseBoolean(InfoTag.getFirstChild().getNodeValue().toString()));
									} else if (InfoString.equalsIgnoreCase("AllowChangeSettings")) {
										if (InfoTag.getFirstChild() != null)
											permission.setAllowChangeSettings(Boolean.parseBoolean(InfoTag.getFirstChild().getNodeValue().toString()));
									} else if (InfoString.equalsIgnoreCase("AllowEmail2Folder")) {
										if (InfoTag.getFirstChild() != null)
											permission.setAllowEmail2Folder(Boolean.parseBoolean(InfoTag.getFirstChild().getNodeValue().toString()));
									}
								}
								// Added even when no fields matched, leaving an entry with default
								// values.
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
