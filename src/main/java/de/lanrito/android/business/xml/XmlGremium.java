/*
 * Holds one committee entry: number, type, parlament number, sort key, full and short names, and
 * two flags. There is no logic and no validation.
 */
package de.lanrito.android.business.xml;

public class XmlGremium {
	private int lfdnr;
	private int typ;
	private int parlament;
	private int sort;
	/**
	 * Boolean fields default to false, so a new instance is neither flagged for meineGremien nor
	 * aktiv until set.
	 */
	private boolean meineGremien;
	private String name;
	private String kurz;
	private boolean aktiv;
	
	public int getLfdnr() {
		return lfdnr;
	}
	public void setLfdnr(int lfdnr) {
		this.lfdnr = lfdnr;
	}
	public int getTyp() {
		return typ;
	}
	public void setTyp(int typ) {
		this.typ = typ;
	}
	public int getParlament() {
		return parlament;
	}
	public void setParlament(int parlament) {
		this.parlament = parlament;
	}
	public int getSort() {
		return sort;
	}
	public void setSort(int sort) {
		this.sort = sort;
	}
	public boolean isMeineGremien() {
		return meineGremien;
	}
	public void setMeineGremien(boolean meineGremien) {
		this.meineGremien = meineGremien;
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
	public boolean isAktiv() {
		return aktiv;
	}
	public void setAktiv(boolean aktiv) {
		this.aktiv = aktiv;
	}
}
