/*
 * Holds one user's grant on a server path: who the user is, admin or guest status, read-write or
 * read-only access and six allow flags. Fileserver.getPermissionForPath compares these paths to
 * pick the grant that applies to a request.
 */
package com.ixnonix.app.types;

import com.ixnonix.app.utils.DirectoryUtil;

import java.io.Serializable;

public class Permission implements Serializable {
	
	/**
	 * The defaults give the least access: Guest, ReadOnly, every flag false, and empty strings in
	 * place of null. A fresh Permission therefore works as the fallback when no entry matches.
	 */
	private String		firstname					= "";
	private String		lastname					= "";
	private String		email						= "";
	private Status		status						= Status.Guest;
	/**
	 * Empty by default; Fileserver treats an empty or "/" path as the root entry, which applies
	 * when nothing more specific does.
	 */
	private String		path						= "";
	private Access		access						= Access.ReadOnly;
	private boolean		allowInvite					= false;
	private boolean		allowFolderLink				= false;
	private boolean		allowWidget					= false;
	private boolean		allowTransferOwner			= false;
	private boolean		allowChangeSettings			= false;
	private boolean		allowEmail2Folder			= false;
	
	public static enum Access {
		ReadWrite, ReadOnly
	}
	
	public static enum Status {
		Admin, Guest
	}
	
	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public String getEmail() {
		return email;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * Returns the normalized form on each call, while setPath stores the raw string, so anyone
	 * comparing paths sees the normalized one. The empty default also goes through normalize.
	 */
	public String getPath() {
		return DirectoryUtil.normalize(path);
	}

	public Access getAccess() {
		return access;
	}

	public boolean isAllowInvite() {
		return allowInvite;
	}

	public boolean isAllowFolderLink() {
		return allowFolderLink;
	}

	public boolean isAllowWidget() {
		return allowWidget;
	}

	public boolean isAllowTransferOwner() {
		return allowTransferOwner;
	}

	public boolean isAllowChangeSettings() {
		return allowChangeSettings;
	}

	public boolean isAllowEmail2Folder() {
		return allowEmail2Folder;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setAccess(Access access) {
		this.access = access;
	}

	public void setAllowInvite(boolean allowInvite) {
		this.allowInvite = allowInvite;
	}

	public void setAllowFolderLink(boolean allowFolderLink) {
		this.allowFolderLink = allowFolderLink;
	}

	public void setAllowWidget(boolean allowWidget) {
		this.allowWidget = allowWidget;
	}

	public void setAllowTransferOwner(boolean allowTransferOwner) {
		this.allowTransferOwner = allowTransferOwner;
	}

	public void setAllowChangeSettings(boolean allowChangeSettings) {
		this.allowChangeSettings = allowChangeSettings;
	}

	public void setAllowEmail2Folder(boolean allowEmail2Folder) {
		this.allowEmail2Folder = allowEmail2Folder;
	}

}
