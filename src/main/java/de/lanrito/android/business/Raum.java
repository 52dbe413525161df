/*
 * Holds a session room's name, building and address as plain mutable strings; Sitzung writes them
 * to the r_si columns siraum, sigeb and siadr, and builds a Raum from them only when at least one
 * is non-null.
 */
package de.lanrito.android.business;

/**
 * Sitzungsraum: Raumname, Gebäude und Adresse, wie vom Server geliefert.
 */
public class Raum {
	private String name;
	private String gebaeude;
	private String adresse;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getGebaeude() {
		return gebaeude;
	}
	public void setGebaeude(String gebaeude) {
		this.gebaeude = gebaeude;
	}
	public String getAdresse() {
		return adresse;
	}
	public void setAdresse(String adresse) {
		this.adresse = adresse;
	}
}
