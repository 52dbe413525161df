/*
 * Describes one group of search hits: a type, singular and plural names, the hit list and
 * counters. hasMore decides from those counters whether more hits exist than were delivered.
 */
package de.lanrito.android.business.xml;

import java.util.List;

public class XmlSuchgruppe {

	private String typ;
	private String nameSingular;
	private String namePlural;
	private int intervall;
	private int anzahl;
	private int exakt;
	private String mehr;
	private List<XmlSuchtreffer> trefferliste;

	public String getTyp() {
		return typ;
	}

	public void setTyp(String typ) {
		this.typ = typ;
	}

	public String getNameSingular() {
		return nameSingular;
	}

	public void setNameSingular(String nameSingular) {
		this.nameSingular = nameSingular;
	}

	public String getNamePlural() {
		return namePlural;
	}

	public void setNamePlural(String namePlural) {
		this.namePlural = namePlural;
	}

	public int getIntervall() {
		return intervall;
	}

	public void setIntervall(int intervall) {
		this.intervall = intervall;
	}

	public int getAnzahl() {
		return anzahl;
	}

	public void setAnzahl(int anzahl) {
		this.anzahl = anzahl;
	}

	public int getExakt() {
		return exakt;
	}

	public void setExakt(int exakt) {
		this.exakt = exakt;
	}

	public String getMehr() {
		return mehr;
	}

	public void setMehr(String mehr) {
		this.mehr = mehr;
	}

	public List<XmlSuchtreffer> getTreffer() {
		return trefferliste;
	}

	public void setTreffer(List<XmlSuchtreffer> trefferliste) {
		this.trefferliste = trefferliste;
	}

	/**
	 * Reads only anzahl, intervall and exakt, not mehr. For anzahl 25 and intervall 20 it is true.
	 * For 20 and 20 it is true when exakt is 0 and false for any other exakt value. Any anzahl
	 * below intervall gives false.
	 */
	public boolean hasMore() {
		return getAnzahl() > getIntervall() ||
				(getAnzahl() == getIntervall() && getExakt() == 0);
	}
}
