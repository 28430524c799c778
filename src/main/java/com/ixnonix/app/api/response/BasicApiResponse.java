package com.ixnonix.app.api.response;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The status and message that every reply carries in its Response element. Status 1 means
 * success; other codes are those that ErrorUtil knows.
 */
public class BasicApiResponse {

	private int status;
	private String message;

	public BasicApiResponse(int status, String message) {
		this.status = status;
		this.message = message;
	}

	/**
	 * Every Response element is read, and a later one overwrites what an earlier one set. With no
	 * Response element, or no status or message child, status stays 0 and message stays null.
	 */
	public BasicApiResponse(Document doc) {
		NodeList items = doc.getElementsByTagName("Response");
		for (int i = 0; i < items.getLength(); i++) {
			NodeList tags = items.item(i).getChildNodes();
			for (int j = 0; j < tags.getLength(); j++) {
				Node tag = tags.item(j);
				String tagName = tag.getNodeName();
				if (tagName.equalsIgnoreCase("status")) {
					// Tag names match in any case. A status with non-numeric text throws
					// NumberFormatException out of this constructor.
					if (tag.getFirstChild() != null) status = Integer.parseInt(tag.getFirstChild().getNodeValue().trim());
				} else if (tagName.equalsIgnoreCase("message")) {
					if (tag.getFirstChild() != null) message = tag.getFirstChild().getNodeValue();
				}
			}
		}
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
