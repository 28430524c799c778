/*
 * Extracts account and server security details from an API reply once the base class reports
 * status 1. Within each Response element, an AccountInfo child fills an EditAccount with first
 * name, last name and email. A ServerInfo child fills a SecurityInfo with the username, private
 * key, OpenSSH key and SSL tunnel certificate. The second constructor builds an error response and
 * leaves both objects null.
 */
package com.ixnonix.app.api.response;

import com.ixnonix.app.types.EditAccount;
import com.ixnonix.app.types.SecurityInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetAccountInfoResponse extends BasicApiResponse {

    /**
     * Null unless an AccountInfo element was present; setEdit lets callers replace it afterwards.
     */
    private EditAccount edit;
    /**
     * Null unless a ServerInfo element was present; unlike edit it has no setter.
     */
    private SecurityInfo securityInfo;

    public EditAccount getEdit() {
        return edit;
    }

    public void setEdit(EditAccount edit) {
        this.edit = edit;
    }

    public SecurityInfo getSecurityInfo() {
        return securityInfo;
    }

    public GetAccountInfoResponse(Document doc) {
        super(doc);
        if (super.getStatus() == 1) {
            NodeList items = doc.getElementsByTagName("Response");
            for (int i = 0; i < items.getLength(); i++) {
                Node item = items.item(i);
                NodeList tags = item.getChildNodes();
                for (int j = 0; j < tags.getLength(); j++) {
                    Node tag = tags.item(j);
                    String tagName = tag.getNodeName();

                    // Tag names are compared ignoring case, so accountinfo also matches.
                    if (tagName.equalsIgnoreCase("AccountInfo")) {
                        NodeList accountInfoList = tag.getChildNodes();
                        // A fresh object is created for each AccountInfo element, so when several
                        // are present the last one wins.
                        edit = new EditAccount();
                        for (int k = 0; k < accountInfoList.getLength(); k++) {
                            Node accountElement = accountInfoList.item(k);
                            String accountString = accountElement.getNodeName();
                            // Skips the whitespace text nodes between child elements.
                            if (accountString.equals("#text")) {
                                continue;
                            }

                            if (accountString.equalsIgnoreCase("FirstName")) {
                                // getFirstChild is null for an empty element such as <FirstName/>,
                                // so that field is simply not set rather than being set to null or
                                // an empty string.
                                if (accountElement.getFirstChild() != null)
                                    edit.setFirstName(accountElement.getFirstChild().getNodeValue());
                            } else if (accountString.equalsIgnoreCase("LastName")) {
                                if (accountElement.getFirstChild() != null)
                                    edit.setLastName(accountElement.getFirstChild().getNodeValue());
                            } else if (accountString.equalsIgnoreCase("Email")) {
                                if (accountElement.getFirstChild() != null)
                                    edit.setEmail(accountElement.getFirstChild().getNodeValue());
                            }
                        }
                    }
                    // This check is separate from the AccountInfo one, but a tag has a single
                    // name, so at most one of the two branches runs.
                    if (tagName.equalsIgnoreCase("ServerInfo")) {
                        NodeList serverInfoList = tag.getChildNodes();
                        // Like edit, this object is replaced for each ServerInfo element.
                        securityInfo = new SecurityInfo();
                        for (int k = 0; k < serverInfoList.getLength(); k++) {
                            Node serverElement = serverInfoList.item(k);
                            String serverString = serverElement.getNodeName();
                            if (serverString.equals("#text")) {
                                continue;
                            }

                            if (serverString.equalsIgnoreCase("Username")) {
                                if (serverElement.getFirstChild() != null)
                                    securityInfo.setUsername(serverElement.getFirstChild().getNodeValue());
                            } else if (serverString.equalsIgnoreCase("PrivateKey")) {
                                // Only the first child node's value is stored; when the element's
                                // text is a single node, that is the whole key.
                                if (serverElement.getFirstChild() != null)
                                    securityInfo.setPrivateKey(serverElement.getFirstChild().getNodeValue());
                            } else if (serverString.equalsIgnoreCase("OpenSSHKey")) {
                                if (serverElement.getFirstChild() != null)
                                    securityInfo.setOpenSSHKey(serverElement.getFirstChild().getNodeValue());
                            } else if (serverString.equalsIgnoreCase("SSLTunnelCert")) {
                                if (serverElement.getFirstChild() != null)
                                    securityInfo.setSSLTunnelCert(serverElement.getFirstChild().getNodeValue());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Where we need to create the object representation of the error
     *
     * @param status
     * @param string
     */
    public GetAccountInfoResponse(int status, String string) {
        super(status, string);
    }

}
