/*
 * Collects the per-file results of an upload into UploadFile objects. Unlike the other responses,
 * it parses only when the inherited status is 999. Each "File" element under a "Files" tag gives
 * one UploadFile with its Path, numeric Status and Message.
 */
package com.ixnonix.app.api.response;

import com.ixnonix.app.types.UploadFile;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gathers upload information response
 *
 */
public class UploadResponse extends BasicApiResponse {
	/**
	 * Null unless the status was 999 and a "Files" tag was found.
	 */
	private List<UploadFile> files;

	public UploadResponse(int statusCode, String message) {
		super(statusCode, message);
	}

	public UploadResponse(Document doc) {
		super(doc);
		// Any status other than 999, including 1, skips parsing and leaves the file list null.
		if (super.getStatus() == 999) {
			NodeList items = doc.getElementsByTagName("Response");
			for (int i = 0; i < items.getLength(); i++) {
				Node resp = items.item(i);
				NodeList respList = resp.getChildNodes();

				for (int j = 0; j < respList.getLength(); j++) {
					Node tag = respList.item(j);
					String tagName = tag.getNodeName();

					if (tagName.equalsIgnoreCase("Files")) {
						// A new list is made for each "Files" tag, so only the last tag's files
						// are kept.
						this.files = new ArrayList<UploadFile>();
						NodeList fileTags = tag.getChildNodes();

						for (int k = 0; k < fileTags.getLength(); k++) {
							Node fileTag = fileTags.item(k);
							// Child nodes are fetched for every node, text nodes included, but
							// only "File" elements use them.
							NodeList infoTags = fileTag.getChildNodes();
							String fileTagName = fileTag.getNodeName();
							if (fileTagName.equalsIgnoreCase("File")) {
								UploadFile uploaded = new UploadFile();

								for (int l = 0; l < infoTags.getLength(); l++) {
									Node infoTag = infoTags.item(l);
									String infoTagName = infoTag.getNodeName();

									if (infoTagName.equalsIgnoreCase("Path")) {
										if (infoTag.getFirstChild() != null) uploaded.setPath(infoTag.getFirstChild().getNodeValue());
									} else if (infoTagName.equalsIgnoreCase("Status")) {
										// Integer.parseInt throws NumberFormatException on
										// non-numeric text, and that exception leaves the
										// constructor.
										if (infoTag.getFirstChild() != null) uploaded.setStatus(Integer.parseInt(infoTag.getFirstChild().getNodeValue()));
									} else if (infoTagName.equalsIgnoreCase("Message")) {
										if (infoTag.getFirstChild() != null) uploaded.setMessage(infoTag.getFirstChild().getNodeValue());
									}
								}
								files.add(uploaded);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Gets the uploaded files list.
	 *
	 * @return an uploaded files list
	 */
	public List<UploadFile> getFiles() {
		return this.files;
	}
}
