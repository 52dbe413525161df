/*
 * Plain data holder for one decision record: sequence numbers, a date, several int codes, a
 * Topnummer, a sort key, an attachment flag, a list of XmlGremium and one XmlDokument. The class
 * has no logic, so int fields read 0, the boolean reads false and every reference reads null until
 * its setter runs. Setters store the references they receive as they are.
 */
package de.lanrito.android.business.xml;

import de.lanrito.android.business.Topnummer;

import java.util.Date;
import java.util.List;

public class XmlBeschluss {
	private int tolfdnr;
	private int silfdnr;
	private Date datum;
	private int siost;
	private int toost;
	private int totyp;
	private Topnummer topnr;
	private int sort;
	/**
	 * Its getter is named hasAttmnts() rather than isHasAttmnts(), so any code that finds
	 * properties by the is/get naming pattern will not match it.
	 */
	private boolean hasAttmnts;
	private List<XmlGremium> gremien;
	private XmlDokument dokument;
	
	public int getTolfdnr() {
		return tolfdnr;
	}
	public void setTolfdnr(int tolfdnr) {
		this.tolfdnr = tolfdnr;
	}
	public int getSilfdnr() {
		return silfdnr;
	}
	public void setSilfdnr(int silfdnr) {
		this.silfdnr = silfdnr;
	}
	public Date getDatum() {
		return datum;
	}
	public void setDatum(Date datum) {
		this.datum = datum;
	}
	public int getSiOst() {
		return siost;
	}
	public void setSiOst(int siost) {
		this.siost = siost;
	}
	public int getToOst() {
		return toost;
	}
	public void setToOst(int toost) {
		this.toost = toost;
	}
	public int getTotyp() {
		return totyp;
	}
	public void setTotyp(int totyp) {
		this.totyp = totyp;
	}
	public boolean hasAttmnts() {
		return hasAttmnts;
	}
	public void setHasAttmnts(boolean hasAttmnts) {
		this.hasAttmnts = hasAttmnts;
	}
	public int getSort() {
		return sort;
	}
	public void setSort(int sort) {
		this.sort = sort;
	}
	public Topnummer getTopnr() {
		return topnr;
	}
	public void setTopnr(Topnummer topnr) {
		this.topnr = topnr;
	}
	public List<XmlGremium> getGremien() {
		return gremien;
	}
	public void setGremien(List<XmlGremium> gremien) {
		this.gremien = gremien;
	}
	public XmlDokument getDokument() {
		return dokument;
	}
	public void setDokument(XmlDokument dokument) {
		this.dokument = dokument;
	}
}
