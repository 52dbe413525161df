/*
 * Plain holder for a document type's integer id and its name, set and read through accessors.
 */
package de.lanrito.android.business.xml;

/**
 * Document type: id and display name.
 */
public class XmlDokumenttyp {
	private int id;
	private String name;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
