/*
 * Mutable holder for one file of a document collection: its name, display name, relative path,
 * size, last-modified date and checksum. Setters store values as given with no checks, so nulls
 * pass through unchanged.
 */
package de.lanrito.android.business.xml;

import java.util.Date;

/**
 * File of a document collection - Object for XML-Parsing.
 */
public class XmlFsFile {
	private String locator;
	private String name;
	/**
	 * The Date reference is stored as passed in, so a caller that later changes that Date object
	 * also changes this record.
	 */
	private Date lastModified;
	/**
	 * A long, so files larger than 2 GiB fit; it stays 0 until set.
	 */
	private long size;
	private String checksum;
	private String relPath;
	private String displayName;
	private String description;
	
	public void setLocator(String locator) {
		this.locator = locator;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Date getLastModified() {
		return lastModified;
	}
	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public String getChecksum() {
		return checksum;
	}
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	public String getRelPath() {
		return relPath;
	}
	public void setRelPath(String relPath) {
		this.relPath = relPath;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
