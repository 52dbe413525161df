/*
 * Holds a list of XmlSitzung together with a timestamp.
 */
package de.lanrito.android.business.xml;

import de.lanrito.android.business.utils.DateUtils;

import java.util.Date;
import java.util.List;

public class XmlSitzungsliste {

	private List<XmlSitzung> sitzungen;
	/**
	 * Starts at DateUtils.EMPTY_TIMESTAMP instead of null, so getTimestamp returns that value
	 * until one is set.
	 */
	private Date timestamp = DateUtils.EMPTY_TIMESTAMP;

	public List<XmlSitzung> getSitzungen() {
		return sitzungen;
	}

	public void setSitzungen(List<XmlSitzung> sitzungen) {
		this.sitzungen = sitzungen;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
