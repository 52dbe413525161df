/*
 * Wraps a single XmlServer, which stays null until set.
 */
package de.lanrito.android.business.xml;

public class XmlServerInfo {

	private XmlServer server;

	public XmlServer getServer() {
		return server;
	}

	public void setServer(XmlServer server) {
		this.server = server;
	}

}
