/*
 * Pairs an XmlBenutzer with a key string; both fields stay null until set.
 */
package de.lanrito.android.business.xml;

public class XmlRegistrierung {

	private XmlBenutzer benutzer;
	private String key;

	public XmlBenutzer getBenutzer() {
		return benutzer;
	}

	public void setBenutzer(XmlBenutzer benutzer) {
		this.benutzer = benutzer;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
