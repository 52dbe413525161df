/*
 * Holds a proposal with number, attachment flag, release date, name and decision list. Its
 * decisions feed XmlSitzung.getAlleDokumente through XmlTop.
 */
package de.lanrito.android.business.xml;

import java.util.Date;
import java.util.List;

public class XmlVorlage {

	private int lfdnr;
	private boolean hasAttmnts;
	private Date freigabe;		//Datum-Format
	private String name;
	/**
	 * Null here makes getAlleDokumente fall back to the agenda item's naz; an empty list does not.
	 */
	private List<XmlBeschluss> beschluesse;

	public int getLfdnr() {
		return lfdnr;
	}

	public void setLfdnr(int lfdnr) {
		this.lfdnr = lfdnr;
	}

	public boolean hasAttmnts() {
		return hasAttmnts;
	}

	public void setHasAttmnts(boolean hasAttmnts) {
		this.hasAttmnts = hasAttmnts;
	}

	public Date getFreigabe() {
		return freigabe;
	}

	public void setFreigabe(Date freigabe) {
		this.freigabe = freigabe;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<XmlBeschluss> getBeschluesse() {
		return beschluesse;
	}

	public void setBeschluesse(List<XmlBeschluss> beschluesse) {
		this.beschluesse = beschluesse;
	}

}
