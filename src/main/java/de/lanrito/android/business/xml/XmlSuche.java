package de.lanrito.android.business.xml;

import java.util.Date;
import java.util.List;

/**
 * Result of an online search: period, search term and the groups of hits.
 */
public class XmlSuche {
	private Date von;
	private Date bis;
	private String term;
	/**
	 * gruppen is kept as passed; getGruppen returns that same list, and null until it is set.
	 */
	private List<XmlSuchgruppe> gruppen;
	
	public void setVon(Date von) {
		this.von = von;
	}
	public void setBis(Date bis) {
		this.bis = bis;
	}
	public void setTerm(String term) {
		this.term = term;
	}
	public List<XmlSuchgruppe> getGruppen() {
		return gruppen;
	}
	public void setGruppen(List<XmlSuchgruppe> gruppen) {
		this.gruppen = gruppen;
	}
}
