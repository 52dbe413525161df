/*
 * Holds a list of XmlNotiz notes together with a timestamp. Neither field is derived from the
 * other, so both must be set separately.
 */
package de.lanrito.android.business.xml;

import java.util.Date;
import java.util.List;

public class XmlNotizliste {
	private Date timestamp;
	private List<XmlNotiz> notizen;
	
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	public List<XmlNotiz> getNotizen() {
		return notizen;
	}
	public void setNotizen(List<XmlNotiz> notizen) {
		this.notizen = notizen;
	}
}
