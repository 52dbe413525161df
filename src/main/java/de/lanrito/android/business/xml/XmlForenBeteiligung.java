/*
 * Links one XmlBenutzer to a status code, a read date and a list of forum groups.
 */
package de.lanrito.android.business.xml;

import java.util.Date;
import java.util.List;

public class XmlForenBeteiligung {
	/**
	 * Both constants are single bits, so one int can hold both (0x01 | 0x02 = 0x03), and each can
	 * be tested with a bit mask. This class itself never reads or sets them.
	 */
	public static final int ASSIGNABLE = 0x01;
	public static final int ASSIGNED = 0x02;
	
	private int status;
	private Date gelesen;
	private XmlBenutzer benutzer;
	/**
	 * The wildcard type lets a list of any XmlForenGruppe subtype be stored, but only null can be
	 * added through this reference.
	 */
	private List<? extends XmlForenGruppe> gruppen;
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public Date getGelesen() {
		return gelesen;
	}
	public void setGelesen(Date gelesen) {
		this.gelesen = gelesen;
	}
	public XmlBenutzer getBenutzer() {
		return benutzer;
	}
	public void setBenutzer(XmlBenutzer benutzer) {
		this.benutzer = benutzer;
	}
	public List<? extends XmlForenGruppe> getGruppen() {
		return gruppen;
	}
	public void setGruppen(List<? extends XmlForenGruppe> gruppen) {
		this.gruppen = gruppen;
	}
	
}
