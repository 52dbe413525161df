/*
 * Groups a digest string, a list of XmlFsRoot entries and a raw xml string. No field is derived
 * from another, so keeping them consistent is up to the caller.
 */
package de.lanrito.android.business.xml;

import java.util.List;

public class XmlDokumentensammlung {
	private String digest;	
	private List<XmlFsRoot> roots;
	private String xml;
	public String getDigest() {
		return digest;
	}
	public void setDigest(String digest) {
		this.digest = digest;
	}
	public List<XmlFsRoot> getRoots() {
		return roots;
	}
	public void setRoots(List<XmlFsRoot> roots) {
		this.roots = roots;
	}
	public String getXml() {
		return xml;
	}
	public void setXml(String xml) {
		this.xml = xml;
	}
	
}
