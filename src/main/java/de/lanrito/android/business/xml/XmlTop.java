/*
 * Holds one agenda item of a session: numeric keys and states, its number, subject text, optional
 * proposal, naz and document, and references. XmlSitzung.getAlleDokumente reads dokument, vorlage
 * and naz to collect the item's documents. Int fields default to 0 and object fields to null.
 */
package de.lanrito.android.business.xml;

import de.lanrito.android.business.Topnummer;

import java.util.List;

public class XmlTop {

	private int lfdnr;
	private int ost;
	private int sort;
	private int zust;
	private int nstat;
	private int totyp;
	private boolean hasAttmnts;
	private Topnummer topnr;
	private String betreff;
	/**
	 * When this proposal has a non-null decision list, getAlleDokumente takes decisions from it
	 * and skips naz entirely.
	 */
	private XmlVorlage vorlage;
	/**
	 * Consulted by getAlleDokumente only if vorlage or its decision list is null.
	 */
	private XmlNaz naz;
	private XmlDokument dokument;
	/**
	 * May stay null; no code here reads it.
	 */
	private List<XmlVerweis> verweise;

	public int getLfdnr() {
		return lfdnr;
	}

	public void setLfdnr(int lfdnr) {
		this.lfdnr = lfdnr;
	}

	public int getOst() {
		return ost;
	}

	public void setOst(int ost) {
		this.ost = ost;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getZust() {
		return zust;
	}

	public void setZust(int zust) {
		this.zust = zust;
	}

	public int getNstat() {
		return nstat;
	}

	public void setNstat(int nstat) {
		this.nstat = nstat;
	}

	public int getTotyp() {
		return totyp;
	}

	public void setTotyp(int totyp) {
		this.totyp = totyp;
	}

	/**
	 * Uses the has prefix rather than is, so tools that look for is/get accessors may not see it
	 * as a property.
	 */
	public boolean hasAttmnts() {
		return hasAttmnts;
	}

	public void setHasAttmnts(boolean hasAttmnts) {
		this.hasAttmnts = hasAttmnts;
	}

	public Topnummer getTopnr() {
		return topnr;
	}

	public void setTopnr(Topnummer topnr) {
		this.topnr = topnr;
	}

	public String getBetreff() {
		return betreff;
	}

	public void setBetreff(String betreff) {
		this.betreff = betreff;
	}

	public XmlVorlage getVorlage() {
		return vorlage;
	}

	public void setVorlage(XmlVorlage vorlage) {
		this.vorlage = vorlage;
	}

	public XmlDokument getDokument() {
		return dokument;
	}

	public void setDokument(XmlDokument dokument) {
		this.dokument = dokument;
	}

	public XmlNaz getNaz() {
		return naz;
	}

	public void setNaz(XmlNaz naz) {
		this.naz = naz;
	}

	public List<XmlVerweis> getVerweise() {
		return verweise;
	}

	public void setVerweise(List<XmlVerweis> verweise) {
		this.verweise = verweise;
	}

}
