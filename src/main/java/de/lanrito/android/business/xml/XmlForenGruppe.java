/*
 * Plain holder for a forum group's number and name; unset fields stay 0 and null.
 */
package de.lanrito.android.business.xml;

/**
 * A forum group: number and name.
 */
public class XmlForenGruppe {
	private int nr;
	private String name;
	
	public int getNr() {
		return nr;
	}
	public void setNr(int nr) {
		this.nr = nr;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
