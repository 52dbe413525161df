package de.lanrito.android.business.xml;

/**
 * Parliament filled from XML: running number, name and short name.
 */
public class XmlParlament {
	/**
	 * lfdnr stays 0 and name and kurz null until their setters run; nothing is checked here.
	 */
	private int lfdnr;
	private String name;
	private String kurz;
	
	public int getLfdnr() {
		return lfdnr;
	}
	public void setLfdnr(int lfdnr) {
		this.lfdnr = lfdnr;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getKurz() {
		return kurz;
	}
	public void setKurz(String kurz) {
		this.kurz = kurz;
	}
}
