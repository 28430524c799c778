/*
 * Holds the server's account status reply. It is built either directly from a status and message,
 * or by reading the child elements of every Response element in an XML document. Unlike the other
 * responses, it parses status and message itself instead of through a base class.
 */
package com.ixnonix.app.api.response;

import com.ixnonix.app.activities.LoginActivity;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CheckAccountStatusResponse {

    /**
     * Defaults to Password when the reply has no AuthMethod element.
     */
    private LoginActivity.AuthMethod authMethod = LoginActivity.AuthMethod.Password;
    private int status;
    private String message;
    private String accountstatus;

    public CheckAccountStatusResponse(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public CheckAccountStatusResponse(Document doc) {
        NodeList items = doc.getElementsByTagName("Response");
        for (int i = 0; i < items.getLength(); i++) {
            Node item = items.item(i);
            NodeList tags = item.getChildNodes();
            for (int j = 0; j < tags.getLength(); j++) {
                Node tag = tags.item(j);
                String tagName = tag.getNodeName();

                // Whitespace between elements appears as #text nodes, which are skipped.
                if (tagName.equals("#text")) {
                    continue;
                }

                if (tagName.equalsIgnoreCase("status")) {
                    // Tag names match ignoring case and empty elements are ignored. A non-numeric
                    // status throws NumberFormatException out of the constructor.
                    if (tag.getFirstChild() != null) status = Integer.parseInt(tag.getFirstChild().getNodeValue());
                } else if (tagName.equalsIgnoreCase("message")) {
                    if (tag.getFirstChild() != null) message = tag.getFirstChild().getNodeValue();
                } else if (tagName.equalsIgnoreCase("AccountStatus")) {
                    if (tag.getFirstChild() != null) accountstatus = tag.getFirstChild().getNodeValue();
                } else if (tagName.equalsIgnoreCase("AuthMethod")) {
                    if (tag.getFirstChild() != null) {
                        // valueOf needs the exact, case-sensitive constant name and throws
                        // IllegalArgumentException for any other text.
                        authMethod = LoginActivity.AuthMethod.valueOf(tag.getFirstChild().getNodeValue().toString());
                    }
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

    public String getAccountstatus() {
        return accountstatus;
    }

    public LoginActivity.AuthMethod getAuthMethod() {
        return authMethod;
    }
}
