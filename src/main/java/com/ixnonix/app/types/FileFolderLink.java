package com.ixnonix.app.types;

/**
 * The link to a file or folder that SendLinkActivity fills and APIController.SendFileFolderLink
 * sends.
 */
public class FileFolderLink {

	private String email;
	private String subject;
	private String message;
	/**
	 * Unless set, days and downloads are 0, not -1, so a caller must set them to -1 for never or
	 * no limit.
	 */
	private int days;
	private int downloads;
	/**
	 * All four options are off, and the password is null, until set.
	 */
	private boolean readWrite = false;
	private boolean showSubfolders = false;
	private boolean moreOptions = false;
	private boolean notify = false;
	private String password;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** Days until the link expires, -1 for never. */
	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	/** Downloads allowed through the link, -1 for no limit. */
	public int getDownloads() {
		return downloads;
	}

	public void setDownloads(int downloads) {
		this.downloads = downloads;
	}

	public boolean isReadWrite() {
		return readWrite;
	}

	public void setReadWrite(boolean readWrite) {
		this.readWrite = readWrite;
	}

	public boolean getShowSubfolders() {
		return showSubfolders;
	}

	public void setShowSubfolders(boolean showSubfolders) {
		this.showSubfolders = showSubfolders;
	}

	public boolean isMoreOptions() {
		return moreOptions;
	}

	public void setMoreOptions(boolean moreOptions) {
		this.moreOptions = moreOptions;
	}

	public boolean isNotify() {
		return notify;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
