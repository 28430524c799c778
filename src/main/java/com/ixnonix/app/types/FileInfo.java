package com.ixnonix.app.types;

import com.ixnonix.app.caching.FileCache;

import java.io.Serializable;

/**
 * Class to store information about user's files
 */
public class FileInfo implements Serializable {
	public enum Type {
		DOCUMENT, SPREATSHEET, PRESENTATION, WEB, PDF, PICTURE, PACKAGE, TEXT, SOUND, VIDEO, FILE, FOLDER
	};

	/**
	 * Generated serialization id
	 */
	private static final long serialVersionUID = 1989078648L;
	
	private String		name;				//The file name
	private String		path;				//The path to the file
	private boolean		isFolder;			//Whether the file is a folder or not
	private long		LastModifiedDstamp;
	private long		size;					//The file size
	private Type		type;

	public FileInfo() {
		super();
	}
	
	/**
	 * Copies each field one by one; a change to the source afterwards does not reach this copy.
	 */
	public FileInfo(FileInfo fileinfo) {
		super();
		name = fileinfo.getName();
		path = fileinfo.getPath();
		isFolder = fileinfo.isFolder();
		LastModifiedDstamp = fileinfo.getLastModifiedDstamp();
		size = fileinfo.getSize();
		type = fileinfo.getType();
	}
	
	public FileInfo(FileCache.CachedFile cachedfile) {
		super();
		name = cachedfile.getName();
		path = cachedfile.getPath();
		size = cachedfile.getSize();
		// The cache access time is divided by 1000, so a cached value of 1700000000123 becomes
		// 1700000000; this stamp is one thousandth of the cached access time, not a modification
		// time.
		LastModifiedDstamp = cachedfile.getAccessTime() / 1000L;
		isFolder = false;
		// Runs after name and isFolder are set, because setType reads both; a cached file is
		// always typed from its extension and never as FOLDER.
		setType();
	}
	
	/**
	 * Get the file name
	 * @return file name
	 */
	public String getName() {		
		return name;
	}
	
	/**
	 * Get the file's path
	 * @return file path
	 */
	public String getPath() {
		return path;
	}
	
	/**
	 * Check if this FileInfo object is a folder
	 * @return true if the file is a folder, otherwise false
	 */
	public boolean isFolder() {
		return isFolder;
	}
	
	/**
	 * Get the last modified value of the file
	 * @return last modified value
	 */
	public long getLastModifiedDstamp() {
		return LastModifiedDstamp;
	}
	
	/**
	 * Get the file size
	 * @return the file size
	 */
	public long getSize() {
		return size;
	}
	
	/**
	 * Get file type
	 * @return the file type
	 */
	public Type getType() {
		return type;
	}
	
	/**
	 * Set the name of the file
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Set the path of the file
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * Set if this FileInfo object is a folder of not
	 * @param isFolder boolean value to set
	 */
	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}
	
	/**
	 * Set the last modified dstamp to the file
	 * @param lastModifiedDstamp the last modified dstamp to set
	 */
	public void setLastModifiedDstamp(long lastModifiedDstamp) {
		this.LastModifiedDstamp = lastModifiedDstamp;
	}
	
	/**
	 * Set the size of the file
	 * @param length the size in bytes to set
	 */
	public void setSize(long length) {
		this.size = length;
	}
	
	/**
	 * Derives type from isFolder and the text after the last dot of the name, case-insensitively,
	 * so "Report.DOCX" is DOCUMENT. A name with no dot is compared as a whole, so "pdf" alone
	 * counts as PDF. A null name throws.
	 */
	public void setType() {
		if (!isFolder) {
			int pos = getName().lastIndexOf(".");
			String extension = getName().substring(pos+1, getName().length());
			if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx")) {
				type = Type.DOCUMENT;
			}
			else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("csv") || extension.equalsIgnoreCase("wks") || extension.equalsIgnoreCase("xlsx")) {
				type = Type.SPREATSHEET;
			}
			else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pps") || extension.equalsIgnoreCase("pptx")) {
				type = Type.PRESENTATION;
			}
			else if (extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm") || extension.equalsIgnoreCase("xhtml")) {
				type = Type.WEB;
			}
			else if (extension.equalsIgnoreCase("pdf")) {
				type = Type.PDF;
			}
			else if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("png")
					|| extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("jpeg")) {
				type = Type.PICTURE;
			}
			else if (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("rar") || extension.equalsIgnoreCase("7z")
					|| extension.equalsIgnoreCase("gz")) {
				type = Type.PACKAGE;
			}
			else if (extension.equalsIgnoreCase("txt")) {
				type = Type.TEXT;
			}
			else if (extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wav")) {
				type = Type.SOUND;
			}
			else if (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("3g2") || extension.equalsIgnoreCase("3gp")
					|| extension.equalsIgnoreCase("asf") || extension.equalsIgnoreCase("asx") || extension.equalsIgnoreCase("avi")
					|| extension.equalsIgnoreCase("flv") || extension.equalsIgnoreCase("mov") || extension.equalsIgnoreCase("mpg")
					|| extension.equalsIgnoreCase("rm") || extension.equalsIgnoreCase("vob") || extension.equalsIgnoreCase("wmv")) {
				type = Type.VIDEO;				
			}
			else {
				type = Type.FILE;
			}
		}
		else {
			type = Type.FOLDER;
		}
	}
	
	/**
	 * Only PICTURE and PDF allow thumbnails. Throws if type is still null, which holds until
	 * setType has run, for instance after the no-argument constructor.
	 */
	public boolean allowThumbnails() {
		if (type.equals(Type.PICTURE) || type.equals(Type.PDF)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * A name is invalid if it holds any of : ? * < > | \ / or a newline; other characters, and the
	 * empty name, pass.
	 */
	public boolean isValidName() {
		if (getName().contains(":") || getName().contains("?") || getName().contains("*") || getName().contains("<") || getName().contains(">")
				|| getName().contains("|") || getName().contains("\\") || getName().contains("/") || getName().contains("\n")) {
			return false;
		}
		else {
			return true;
		}
	}
}
