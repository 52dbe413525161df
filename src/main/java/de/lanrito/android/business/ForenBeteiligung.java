/*
 * Interprets the inherited status bits and read date of a forum participation.
 */
package de.lanrito.android.business;

import de.lanrito.android.business.utils.DateUtils;
import de.lanrito.android.business.xml.XmlForenBeteiligung;

public class ForenBeteiligung extends XmlForenBeteiligung
{
	public static final int ASSIGNED = 2;
	public static final int ASSIGNABLE = 1;
	
	/**
	 * Bit value 2 means assigned and 1 assignable, so a status of 3 makes both checks true, while
	 * 2 makes only isBeteiligt true.
	 */
	public boolean isBeteiligt()
	{ return (getStatus() & ASSIGNED) > 0; }
	
	public boolean isBeteiligbar()
	{ return (getStatus() & ASSIGNABLE) > 0; }
	
	public boolean isLocked()
	{
		// Eine Beteiligung ist gesperrt, sobald das Datum "gelesen"
		// gefuellt ist.
		
		return !DateUtils.isEmpty(getGelesen());
	}
}
