/*
 * Pairs a string type with an int lfdnr to describe what a note refers to.
 */
package de.lanrito.android.business.xml;

public class XmlNotizKontext {
	private String typ;
	private int lfdnr;

	/**
	 * Leaves typ null and lfdnr 0.
	 */
	public XmlNotizKontext() {
		
	}
	
	/**
	 * Assigns through the setters, so a subclass that overrides them also changes what this
	 * constructor does.
	 */
	public XmlNotizKontext(final String typ, final int lfdnr) {
		setTyp(typ);
		setLfdnr(lfdnr);
	}
	
	public String getTyp() {
		return typ;
	}
	
	public void setTyp(String typ) {
		this.typ = typ;
	}
	
	public int getLfdnr() {
		return lfdnr;
	}
	
	public void setLfdnr(int lfdnr) {
		this.lfdnr = lfdnr;
	}
}
