/*
 * Describes one document by an int guid, an int type code, a timestamp and a crc string. Both ints
 * start at 0, and the Date and String start at null.
 */
package de.lanrito.android.business.xml;

import java.util.Date;

public class XmlDokument {
	private int guid;
	private int typ;
	private Date timestamp;
	/**
	 * Held as a String, so comparing two values means comparing strings.
	 */
	private String crc;
	
	public int getGuid() {
		return guid;
	}
	public void setGuid(int guid) {
		this.guid = guid;
	}
	public int getTyp() {
		return typ;
	}
	public void setTyp(int typ) {
		this.typ = typ;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	public String getCrc() {
		return crc;
	}
	public void setCrc(String crc) {
		this.crc = crc;
	}
	
}
