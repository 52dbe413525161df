/*
 * Ties a note to the object it belongs to, given by a type code and a running number, plus an int
 * dotyp. Two shared static maps translate the type code into a page identifier and the name of the
 * key field for that type.
 */
package de.lanrito.android.business;

import de.lanrito.android.business.xml.XmlNotizKontext;

import java.util.HashMap;

public class NotizKontext extends XmlNotizKontext {

	/**
	 * Both maps hold the same four type codes: VO, SI, TO and FA.
	 */
	protected static final HashMap<String, String> PAGES;
	protected static final HashMap<String, String> KEYS;
	static {
		PAGES = new HashMap<String, String>();
		PAGES.put("VO", "VO020");
		PAGES.put("SI", "TO010");
		PAGES.put("TO", "TO020");
		PAGES.put("FA", "FA050");
		KEYS = new HashMap<String, String>();
		KEYS.put("VO", "VOLFDNR");
		KEYS.put("SI", "SILFDNR");
		KEYS.put("TO", "TOLFDNR");
		KEYS.put("FA", "FALFDNR");
	}

	private int dotyp;

	public NotizKontext(final String typ, final int refLfdnr, int dotyp) {
		super(typ, refLfdnr);
		setDotyp(dotyp);
	}

	public int getDotyp() {
		return dotyp;
	}

	public void setDotyp(final int dotyp) {
		this.dotyp = dotyp;
	}

	/**
	 * Returns null for any type code not in PAGES; for "TO" it returns "TO020".
	 */
	public String getPage() {
		return PAGES.get(getTyp());
	}

	/**
	 * Like getPage, null for unknown codes; "TO" gives "TOLFDNR".
	 */
	public String getKey() {
		return KEYS.get(getTyp());
	}
}
