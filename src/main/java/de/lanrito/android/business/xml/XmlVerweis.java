package de.lanrito.android.business.xml;

/**
 * Reference of an agenda item, filled from XML: type and id of the target and of its parent.
 */
public class XmlVerweis {
	private String typ;
	private int id;
	private String parentTyp;
	private int parentId;
	
	public String getTyp() {
		return typ;
	}
	public void setTyp(String typ) {
		this.typ = typ;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getParentTyp() {
		return parentTyp;
	}
	public void setParentTyp(String parentTyp) {
		this.parentTyp = parentTyp;
	}
	public int getParentId() {
		return parentId;
	}
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
	/**
	 * Same key as Verweis.getKey, so a stored Verweis is found again by it.
	 */
	public String getKey() {
		// Example: typ "Top", id 5, parentTyp "Sitzung", parentId 101 give "Top5Sitzung101"; a
		// null typ appears as "null".
		return typ + id + parentTyp + parentId;
	}
}
