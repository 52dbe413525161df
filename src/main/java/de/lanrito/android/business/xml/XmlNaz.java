/*
 * Wraps a single XmlBeschluss reference, null until set.
 */
package de.lanrito.android.business.xml;

public class XmlNaz {
	private XmlBeschluss beschluss;
	
	public XmlBeschluss getBeschluss() {
		return beschluss;
	}
	public void setBeschluss(XmlBeschluss beschluss) {
		this.beschluss = beschluss;
	}
	
}
