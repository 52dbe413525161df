/*
 * Adds no members to XmlBenutzer, so a Benutzer behaves exactly as its XML base type.
 */
package de.lanrito.android.business;

import de.lanrito.android.business.xml.XmlBenutzer;

public class Benutzer extends XmlBenutzer {
}
