package de.lanrito.android.business.xml;

/**
 * Status value with its name and title, filled from XML.
 */
public class XmlLanritoStatus {
	/**
	 * wert stays 0 and name and titel null until their setters run.
	 */
	private int wert;
	private String name;
	private String titel;
	
	public int getWert() {
		return wert;
	}
	public void setWert(int wert) {
		this.wert = wert;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTitel() {
		return titel;
	}
	public void setTitel(String titel) {
		this.titel = titel;
	}
}
