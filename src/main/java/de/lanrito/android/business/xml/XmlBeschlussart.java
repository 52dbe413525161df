/*
 * Pairs an int lfdnr with a display name; both are stored exactly as set.
 */
package de.lanrito.android.business.xml;

public class XmlBeschlussart {
	private int lfdnr;
	private String name;
	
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
	
}
