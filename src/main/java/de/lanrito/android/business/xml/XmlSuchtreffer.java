/*
 * Mutable holder for one search hit: a type string, a running number, a place and a rank as ints,
 * and a title, text and link. Setters store values as given; any field not set stays null or 0.
 */
package de.lanrito.android.business.xml;

/**
 * One hit of an online search, with its type, number, place, rank and the text shown.
 */
public class XmlSuchtreffer {
	private String typ;
	private int lfdnr;
	private int fundort;
	private int rang;
	private String titel;
	private String text;
	private String link;
	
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
	public void setFundort(int fundort) {
		this.fundort = fundort;
	}
	public void setRang(int rang) {
		this.rang = rang;
	}
	public String getTitel() {
		return titel;
	}
	public void setTitel(String titel) {
		this.titel = titel;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
}
