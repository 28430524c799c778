package com.ixnonix.app.api.response;

import org.w3c.dom.Document;

/**
 * This API destroys the session identified by its token
 * 
 **/
public class LogoutResponse extends BasicApiResponse {

	/**
	 * Logout carries no payload, so only the status and message read by the base class are kept.
	 */
	public LogoutResponse(Document doc) {
		super(doc);
	}

	public LogoutResponse(int status, String message) {
		super(status, message);
	}
}
