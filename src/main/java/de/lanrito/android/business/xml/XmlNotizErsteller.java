package de.lanrito.android.business.xml;

/**
 * Creator of a note: running number, first name and name.
 */
public class XmlNotizErsteller {
	/**
	 * lfdnr stays 0 and vorname and name null until their setters run; nothing is checked here.
	 */
	private int lfdnr;
	private String vorname;
	private String name;
	
	public int getLfdnr() {
		return lfdnr;
	}
	public void setLfdnr(int lfdnr) {
		this.lfdnr = lfdnr;
	}
	public String getVorname() {
		return vorname;
	}
	public void setVorname(String vorname) {
		this.vorname = vorname;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
