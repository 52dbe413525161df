/*
 * Holds a responsibility entry with number, name, text, short form, sort value and two int flags,
 * all set and read unchanged. Ints start at 0 and strings at null.
 */
package de.lanrito.android.business.xml;

public class XmlZustaendigkeit {

	private int lfdnr;
	private String name;
	private String text;
	private String kurz;
	private int sort;
	/**
	 * entsch and aktiv are stored as ints, not booleans, so any number set is returned as is.
	 */
	private int entsch;
	private int aktiv;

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

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getKurz() {
		return kurz;
	}

	public void setKurz(String kurz) {
		this.kurz = kurz;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getEntsch() {
		return entsch;
	}

	public void setEntsch(int entsch) {
		this.entsch = entsch;
	}

	public int getAktiv() {
		return aktiv;
	}

	public void setAktiv(int aktiv) {
		this.aktiv = aktiv;
	}

}
