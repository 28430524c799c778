/*
 * Reads the list of file servers from an API reply after the base class has parsed its status.
 * Only when that status is 1 does it walk each Response element looking for a Fileservers child.
 * For each fileserver child it builds one Fileserver from the name, label, type, owner email,
 * email-to-folder flag, storage URL and billing paid state. The second constructor builds an error
 * response with no list.
 */
package com.ixnonix.app.api.response;

import com.ixnonix.app.types.Fileserver;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileserversResponse extends BasicApiResponse {

    /**
     * Stays null for error replies or when no Fileservers element appears; an empty Fileservers
     * element gives an empty list instead.
     */
    private List<Fileserver> fileservers;

    public FileserversResponse(Document doc) {
        super(doc);
        if (super.getStatus() == 1) {
            NodeList items = doc.getElementsByTagName("Response");
            for (int i = 0; i < items.getLength(); i++) {
                Node resp = items.item(i);
                NodeList respList = resp.getChildNodes();
                for (int j = 0; j < respList.getLength(); j++) {
                    Node tag = respList.item(j);
                    String tagName = tag.getNodeName();

                    if (tagName.equalsIgnoreCase("Fileservers")) {
                        // A new list is created for each Fileservers element, so a second such
                        // element discards the servers collected from the first.
                        this.fileservers = new ArrayList<Fileserver>();
                        NodeList fileservers = tag.getChildNodes();
                        for (int k = 0; k < fileservers.getLength(); k++) {
                            Node tagServer = fileservers.item(k);
                            NodeList serverTags = tagServer.getChildNodes();
                            String serverTagName = tagServer.getNodeName();
                            // Only children named fileserver, in any case, become entries;
                            // whitespace text and other nodes at this level are skipped.
                            if (serverTagName.equalsIgnoreCase("fileserver")) {
                                Fileserver fileServer = new Fileserver();
                                for (int l = 0; l < serverTags.getLength(); l++) {
                                    Node tagInfo = serverTags.item(l);
                                    String serverInfo = tagInfo.getNodeName();
                                    if (serverInfo.equalsIgnoreCase("name")) {
                                        // getTextContent joins all descendant text. A missing
                                        // child element leaves the field unset, while an empty one
                                        // sets an empty string.
                                        fileServer.setName(tagInfo.getTextContent());
                                    } else if (serverInfo.equalsIgnoreCase("label")) {
                                        fileServer.setLabel(tagInfo.getTextContent());
                                    } else if (serverInfo.equalsIgnoreCase("type")) {
                                        fileServer.setType(tagInfo.getTextContent());
                                    } else if (serverInfo.equalsIgnoreCase("owneremail")) {
                                        fileServer.setOwnerEmail(tagInfo.getTextContent());
                                    } else if (serverInfo.equalsIgnoreCase("openemail2folder")) {
                                        // Boolean.parseBoolean gives true only for the text true
                                        // in any case, such as "True". Text like "yes", "1" or an
                                        // empty element gives false.
                                        fileServer.setOpenEmail2Folder(Boolean.parseBoolean(tagInfo.getTextContent()));
                                    } else if (serverInfo.equalsIgnoreCase("StorageApiUrl")) {
                                        fileServer.setStorageApiUrl(tagInfo.getTextContent());
                                    } else if (serverInfo.equalsIgnoreCase("billinginfo")) {
                                        NodeList paid = tagInfo.getChildNodes();
                                        for (int b = 0; b < paid.getLength(); b++) {
                                            Node isPaidTag = paid.item(b);
                                            String isPaid = isPaidTag.getNodeName();
                                            if (isPaid.equalsIgnoreCase("ispaid")) {
                                                // Unlike the other fields, ispaid is read from its
                                                // first child node's value instead of
                                                // getTextContent.
                                                fileServer.setIsPaid(Boolean.parseBoolean(isPaidTag.getFirstChild().getNodeValue()));
                                            }
                                        }
                                    }
                                }
                                // Each entry is added only after all its child tags are read, and
                                // the list keeps document order.
                                this.fileservers.add(fileServer);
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
    public FileserversResponse(int status, String string) {
        super(status, string);
    }

    public List<Fileserver> getFileservers() {
        return fileservers;
    }
}
