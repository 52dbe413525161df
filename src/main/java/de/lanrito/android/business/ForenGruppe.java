/*
 * Forum group read from XML, plus a fixed entry numbered 0 whose name is "- alle -".
 */
package de.lanrito.android.business;

import de.lanrito.android.business.xml.XmlForenGruppe;

public class ForenGruppe extends XmlForenGruppe
{
	public static final ForenGruppe GROUP_ALL = new ForenGruppe(0, "- alle -");

	/**
	 * Leerer Konstruktor
	 */
	public ForenGruppe()
	{}
	
	/**
	 * Konstruktor fuer im Programmcode angelegte Gruppe
	 */
	public ForenGruppe(int nr, String name)
	{
		setNr(nr);
		setName(name);
	}
	
	@Override
	public String toString()
	{
		String result;
		
		// Number 0 keeps the plain name, and any other number adds a prefix, so group 5 named Rat
		// shows as "nur Rat".
		if (getNr() != 0)
			result = "nur " + getName();
		else
			result = getName();
		
		return result;
	}
}
