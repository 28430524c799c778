package com.ixnonix.app.types;

/**
 * The service's result for one uploaded file.
 */
public class UploadFile {

	private String path;
	/**
	 * Until set, status is 0 and path and message are null.
	 */
	private int status;
	private String message;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
