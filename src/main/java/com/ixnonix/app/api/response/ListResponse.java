/*
 * Turns an XML listing of folders and files into FileInfo objects, parsing only when the inherited
 * status is 1. Under each "Response" element it finds "FileInfos", and every "FileInfo" child
 * becomes one entry filled from Name, Path, IsFolder, LastModifiedDstamp and Size. Case is ignored
 * when matching tag names. setType runs on each entry once all its tags are read, and then the
 * entry is added. The pattern field is never filled from the XML; only setPattern sets it.
 */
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
	 * Null unless a "FileInfos" tag was parsed or setFileInfoList was called.
	 */
	private List<FileInfo> fileInfoList;
	/**
	 * Held only for callers; this class sets it nowhere except setPattern.
	 */
	private String pattern;

	public ListResponse(Document doc) {
		super(doc);
		if (super.getStatus() == 1) {
			NodeList items = doc.getElementsByTagName("Response");
			for (int i = 0; i < items.getLength(); i++) {
				Node item = items.item(i);
				NodeList tags = item.getChildNodes();
				for (int j = 0; j < tags.getLength(); j++) {
					Node tag = tags.item(j);
					String tagName = tag.getNodeName();
					if (tagName.equalsIgnoreCase("FileInfos")) {
						NodeList fileInfoTags = tag.getChildNodes();
						// Replaced for each "FileInfos" tag, so only the last such tag's entries
						// survive.
						this.fileInfoList = new ArrayList<FileInfo>();
						for (int k = 0; k < fileInfoTags.getLength(); k++) {
							Node fileInfoTag = fileInfoTags.item(k);
							String fileInfoTagName = fileInfoTag.getNodeName();
							if (fileInfoTagName.equalsIgnoreCase("FileInfo")) {
								NodeList infoTags = fileInfoTag.getChildNodes();
								FileInfo fileInfo = new FileInfo();
								for (int l = 0; l < infoTags.getLength(); l++) {
									Node infoTag = infoTags.item(l);
									String infoTagName = infoTag.getNodeName();
									if (infoTagName.equalsIgnoreCase("Name")) {
										// Name text is joined from every child node, so a name
										// split over several nodes stays whole; an empty element
										// gives "".
										StringBuilder value = new StringBuilder();
										NodeList nl = infoTag.getChildNodes();
										for (int in = 0; in < nl.getLength(); in++)
											value.append(nl.item(in).getNodeValue().toString());
										fileInfo.setName(value.toString());
									} else if (infoTagName.equalsIgnoreCase("Path")) {
										if (infoTag.getFirstChild() != null)
											fileInfo.setPath(infoTag.getFirstChild().getNodeValue().toString());
									} else if (infoTagName.equalsIgnoreCase("IsFolder")) {
										if (infoTag.getFirstChild() != null)
											fileInfo.setFolder(Boolean.parseBoolean(infoTag.getFirstChild().getNodeValue().toString()));
									} else if (infoTagName.equalsIgnoreCase("LastModifiedDstamp")) {
										// Long.parseLong throws NumberFormatException on
										// non-numeric text, and that exception leaves the
										// constructor. For example "1700000000000" parses, but ""
										// never reaches here because an empty element has no first
										// child.
										if (infoTag.getFirstChild() != null)
											fileInfo.setLastModifiedDstamp(Long.parseLong(infoTag.getFirstChild().getNodeValue().toString()));
									} else if (infoTagName.equalsIgnoreCase("Size")) {
										if (infoTag.getFirstChild() != null)
											fileInfo.setSize(Long.parseLong(infoTag.getFirstChild().getNodeValue().toString()));
									}
								}
								// Called after all tags of this entry are read, so it sees every
								// field set above.
								fileInfo.setType();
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
