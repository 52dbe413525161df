/*
 * Describes one attachment of a note. It holds a number, a sort key, an int pdf marker, a change
 * date, a name and a description. XmlNotiz keeps these in its anlagen list.
 */
package de.lanrito.android.business.xml;

import java.util.Date;

public class XmlNotizAnlage {
	/**
	 * nr and sort are separate fields, so the display order can differ from the numbering.
	 */
	private int nr;
	private int sort;
	/**
	 * An int rather than a boolean, so any value is accepted as set.
	 */
	private int pdf;
	private Date geaendert;
	private String name;
	private String beschreibung;
	
	public int getNr() {
		return nr;
	}
	public void setNr(int nr) {
		this.nr = nr;
	}
	public int getSort() {
		return sort;
	}
	public void setSort(int sort) {
		this.sort = sort;
	}
	public int getPdf() {
		return pdf;
	}
	public void setPdf(int pdf) {
		this.pdf = pdf;
	}
	public Date getGeaendert() {
		return geaendert;
	}
	public void setGeaendert(Date geaendert) {
		this.geaendert = geaendert;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getBeschreibung() {
		return beschreibung;
	}
	public void setBeschreibung(String beschreibung) {
		this.beschreibung = beschreibung;
	}
}
