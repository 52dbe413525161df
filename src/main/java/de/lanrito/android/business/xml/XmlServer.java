package de.lanrito.android.business.xml;

/**
 * Server entry of info.xml: only its version.
 */
public class XmlServer {
	/**
	 * version stays 0 until setVersion runs.
	 */
	private int version;
	
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
}
