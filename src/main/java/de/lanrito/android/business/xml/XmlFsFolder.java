/*
 * Extends XmlFsFile with lists of child folders and child files, which allows a nested tree of
 * folders to be built.
 */
package de.lanrito.android.business.xml;

import java.util.List;

/**
 * 
 * FsFolder - Object for XML-Parsing
 * 
 * @see XmlFsRoot
 *
 */
public class XmlFsFolder extends XmlFsFile{
	/**
	 * Both lists start as null, so a folder whose children were never set returns null rather than
	 * an empty list.
	 */
	private List<XmlFsFolder> folders = null;
	private List<XmlFsFile> files = null;
	
	public List<XmlFsFolder> getFolders() {
		return folders;
	}

	public void setFolders(List<XmlFsFolder> folders) {
		this.folders = folders;
	}

	public List<XmlFsFile> getFiles() {
		return files;
	}

	public void setFiles(List<XmlFsFile> files) {
		this.files = files;
	}
}
