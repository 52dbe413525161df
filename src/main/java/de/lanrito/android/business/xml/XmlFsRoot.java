package de.lanrito.android.business.xml;

/**
 * 
 * FsRoot - top folder of a document collection, with its id - Object for XML-Parsing
 *
 */
public class XmlFsRoot extends XmlFsFolder {
	/**
	 * The id is kept in addition to everything inherited from XmlFsFolder.
	 */
	private int id;
	
	public void setId(int id) {
		this.id = id;
	}
}
