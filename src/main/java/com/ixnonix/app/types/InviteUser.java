/*
 * Collects the options for inviting one person by email: a message plus five flags. Unlike the
 * other types here, it does not implement Serializable.
 */
package com.ixnonix.app.types;

public class InviteUser {
	
	private String email;
	private String message;
	/**
	 * The defaults grant write access and turn every other option on, so a caller must clear
	 * whichever it does not mean to give.
	 */
	private boolean readOnly 			= false;
	private boolean e2f					= true;
	private boolean allowInvite			= true;
	private boolean folderlink			= true;
	private boolean widget				= true;
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public void setE2f(boolean e2f) {
		this.e2f = e2f;
	}
	
	public boolean isE2f() {
		return e2f;
	}
	
	public void setAllowInvite(boolean allowInvite) {
		this.allowInvite = allowInvite;
	}
	
	public boolean isAllowInvite() {
		return allowInvite;
	}

	public void setFolderlink(boolean folderlink) {
		this.folderlink = folderlink;
	}
	
	public boolean isFolderlink() {
		return folderlink;
	}
	
	public void setWidget(boolean widget) {
		this.widget = widget;
	}
	
	public boolean isWidget() {
		return widget;
	}
	
}
