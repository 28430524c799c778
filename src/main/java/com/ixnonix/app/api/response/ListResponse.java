package com.ixnonix.app.api.response;

import com.ixnonix.app.types.FileInfo;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This response gathers location content information for an item or a list of items, both folders or files
 * 
 **/
public class ListResponse extends BasicApiResponse {
	/**
	 * Null until a "FileInfos" element is parsed; a later "FileInfos" replaces the earlier list.
	 */
	private List<FileInfo> fileInfoList;
	/**
	 * Never filled from the document; it is set only through setPattern.
	 */
	private String pattern;

	public ListResponse(Document doc) {
		super(doc);
		// Entries are read only when the status is 1.
		if (super.getStatus() == 1) {
			NodeList items = doc.getElementsByTagName("Response");
			for (int i = 0; i < items.getLength(); i++) {
				Node item = items.item(i);
				NodeList tags = item.getChildNodes();
				for (int j = 0; j < tags.getLength(); j++) {
					Node tag = tags.item(j);
					String tagName = tag.getNodeName();
					if (tagName.equalsIgnoreCase("FileInfos")) {
						NodeList accountInfoList = tag.getChildNodes();
						this.fileInfoList = new ArrayList<FileInfo>();
						for (int k = 0; k < accountInfoList.getLength(); k++) {
							Node accountElement = accountInfoList.item(k);
							String accountString = accountElement.getNodeName();
							if (accountString.equalsIgnoreCase("FileInfo")) {
								NodeList fileInfoList = accountElement.getChildNodes();
								FileInfo fileInfo = new FileInfo();
								for (int l = 0; l < fileInfoList.getLength(); l++) {
									Node InfoTag = fileInfoList.item(l);
									String InfoString = InfoTag.getNodeName();
									if (InfoString.equalsIgnoreCase("Name")) {
										StringBuilder value = new StringBuilder();
										// Joins all child nodes so a name split across text nodes
										// stays whole; an empty tag gives "".
										NodeList nl = InfoTag.getChildNodes();
										for (int in = 0; in < nl.getLength(); in++)
											value.append(nl.item(in).getNodeValue().toString());
										fileInfo.setName(value.toString());
									} else if (InfoString.equalsIgnoreCase("Path")) {
										if (InfoTag.getFirstChild() != null)
											fileInfo.setPath(InfoTag.getFirstChild().getNodeValue().toString());
									} else if (InfoString.equalsIgnoreCase("IsFolder")) {
										if (InfoTag.getFirstChild() != null)
											fileInfo.setFolder(Boolean.parseBoolean(InfoTag.getFirstChild().getNodeValue().toString()));
									} else if (InfoString.equalsIgnoreCase("LastModifiedDstamp")) {
										// Both the timestamp and the size go through
										// Long.parseLong, so a non-numeric value throws out of the
										// constructor.
										if (InfoTag.getFirstChild() != null)
											fileInfo.setLastModifiedDstamp(Long.parseLong(InfoTag.getFirstChild().getNodeValue().toString()));
									} else if (InfoString.equalsIgnoreCase("Size")) {
										if (InfoTag.getFirstChild() != null)
											fileInfo.setSize(Long.parseLong(InfoTag.getFirstChild().getNodeValue().toString()));
									}
								}
								// Called after all fields are read, so it sees the final name and
								// folder flag whatever order the tags came in.
								fileInfo.setType();
								// Every "FileInfo" element is added, even one with no recognised
								// fields.
								this.fileInfoList.add(fileInfo);
							}
						}
					}
				}
			}
		}
	}

	public ListResponse(int status, String message) {
		super(status, message);
	}

	/**
	 * Sets file information list
	 *
	 * @param fileInfoList list of <code>FileInfo</code>
	 */
	public void setFileInfoList(List<FileInfo> fileInfoList) {
		this.fileInfoList = fileInfoList;
	}

	/**
	 * Gets file information list
	 *
	 * @return list of <code>FileInfo</code>
	 */
	public List<FileInfo> getFileInfoList() {
		return this.fileInfoList;
	}

	/**
	 * sets a search pattern of a file list
	 *
	 * @param pattern a search pattern
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * gets a search pattern
	 *
	 * @return a search pattern
	 */
	public String getPattern() {
		return this.pattern;
	}
}
