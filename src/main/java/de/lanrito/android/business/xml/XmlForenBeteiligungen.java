/*
 * Bundles an int types value with two lists: forum groups and participations
 * (XmlForenBeteiligung). XmlNotiz holds one of these.
 */
package de.lanrito.android.business.xml;

import java.util.List;

public class XmlForenBeteiligungen {
	private int types;
	/**
	 * Both lists use extends wildcards, so they can be read through these getters but only null
	 * can be added to them.
	 */
	private List<? extends XmlForenGruppe> gruppen;
	private List<? extends XmlForenBeteiligung> beteiligungen;
	
	public int getTypes() {
		return types;
	}
	public void setTypes(int types) {
		this.types = types;
	}
	public List<? extends XmlForenGruppe> getGruppen() {
		return gruppen;
	}
	public void setGruppen(List<? extends XmlForenGruppe> gruppen) {
		this.gruppen = gruppen;
	}
	public List<? extends XmlForenBeteiligung> getBeteiligungen() {
		return beteiligungen;
	}
	public void setBeteiligungen(List<? extends XmlForenBeteiligung> beteiligungen) {
		this.beteiligungen = beteiligungen;
	}
	
}
