/*
 * Describes one file server: its identity strings, owner, flags and a list of per-path
 * permissions. It also works out which permission governs a path: getPermissionForPath normalizes
 * both sides with DirectoryUtil, then picks an exact match, else a parent-folder match, else a
 * root entry, else a fresh default Permission.
 */
package com.ixnonix.app.types;

import com.ixnonix.app.utils.DirectoryUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class Fileserver implements Serializable {
	
	public static final String			ROOT_PATH	= "/";

	/**
	 * Generated serialization id
	 */
	private static final long			serialVersionUID	= 14732874823L;

	private String						name;
	private String						label;
	private String						type;
	private String						ownerEmail;
	private Boolean						openEmail2Folder;
	private Boolean						isPaid;
	private String						storageApiUrl;
	/**
	 * Starts false, while the other Boolean fields stay null until they are set.
	 */
	private Boolean						permissionsWhereLoadedOnListView	= false;

	private ArrayList<Permission>	_lPermissions	= new ArrayList<Permission>();

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getType() {
		return type;
	}

	public String getOwnerEmail() {
		return ownerEmail;
	}
	
	public Boolean getOpenEmail2Folder() {
		return openEmail2Folder;
	}

	public Boolean getIsPaid() {
		return isPaid;
	}

	public String getStorageApiUrl() {
		return storageApiUrl;
	}

	public Boolean getPermissionsWhereLoadedOnListView() {
		return permissionsWhereLoadedOnListView;
	}

	/**
	 * Returns the stored list itself, so a caller's changes affect later lookups.
	 */
	public ArrayList<Permission> getPermissions() {
		return _lPermissions;
	}
	
	/**
	 * An exact match returns at once. Otherwise a later matching parent entry, in list order,
	 * replaces an earlier one whatever their depth. A root entry is kept only while the current
	 * result's path is at most one character long, so it never displaces a parent match. With no
	 * match the result is a new Permission: ReadOnly, Guest, every allow flag false.
	 */
	public Permission getPermissionForPath(String path) {

		Permission retPerm = new Permission();
		String normPath = DirectoryUtil.normalize(path);

		for (Permission perm : _lPermissions) {

			String permNormPath = DirectoryUtil.normalize(perm.getPath());
			
			// exact definition: this permission is valid
			if (permNormPath.equals(normPath)) {
				return perm;		
			}
			// the root definition triggers only, when there is no other one 
			// so we use it for default behaviour
			else if (perm.getPath().equals("") || perm.getPath().equals("/")) {
				if (retPerm.getPath().length() <= 1)
					retPerm = perm;
			}
			// a permission on a parent folder of the path applies as well
			else if (permNormPath.equals(DirectoryUtil.longestCommonPrefix(permNormPath, normPath))) {
				retPerm = perm;
			}
		}

		return retPerm;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setOwnerEmail(String email) {
		this.ownerEmail = email;
	}
	
	public void setOpenEmail2Folder(Boolean e2f) {
		this.openEmail2Folder = e2f;
	}

	public void setIsPaid(Boolean paid) {
		this.isPaid = paid;
	}

	public void setStorageApiUrl(String storageApiUrl) {
		this.storageApiUrl = storageApiUrl;
	}

	public void setPermissions(ArrayList<Permission> pPermissions) {
		_lPermissions = pPermissions;
	}

	public void setPermissionsWhereLoadedOnListView(Boolean permissionsWhereLoadedOnListView) {
		this.permissionsWhereLoadedOnListView = permissionsWhereLoadedOnListView;
	}

	/**
	 * ownerEmail must be set first or this throws NullPointerException; the comparison ignores
	 * case.
	 */
	public Boolean isOwner(String email) {
		return (ownerEmail.equalsIgnoreCase(email) ? true : false);
	}

}
