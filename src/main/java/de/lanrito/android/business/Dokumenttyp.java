/*
 * Extends the XML document type with a Mandant set at construction and returned by getMandant.
 */
package de.lanrito.android.business;

import de.lanrito.android.business.xml.XmlDokumenttyp;

public class Dokumenttyp extends XmlDokumenttyp
{
	private Mandant mandant;
	
	public Dokumenttyp(Mandant mandant)
	{ this.mandant = mandant; }
	
	public Mandant getMandant()
	{ return mandant; }
}
