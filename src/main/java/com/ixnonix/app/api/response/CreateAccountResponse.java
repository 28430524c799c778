package com.ixnonix.app.api.response;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The reply to CreateAccount: on status 1 it also carries the token of the new account's session.
 */
public class CreateAccountResponse extends BasicApiResponse {

	private String token;

	public CreateAccountResponse(int status, String message) {
		super(status, message);
	}

	public CreateAccountResponse(Document doc) {
		super(doc);
		// The token is read only on status 1, so on any other status getToken stays null. A Token
		// element anywhere in the document counts, and the last one with text wins.
		if (super.getStatus() == 1) {
			NodeList items = doc.getElementsByTagName("Token");
			for (int i = 0; i < items.getLength(); i++) {
				Node tag = items.item(i);
				if (tag.getFirstChild() != null) token = tag.getFirstChild().getNodeValue();
			}
		}
	}

	public String getToken() {
		return token;
	}
}
