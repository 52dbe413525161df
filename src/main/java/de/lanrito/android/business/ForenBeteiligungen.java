package de.lanrito.android.business;

import de.lanrito.android.business.xml.XmlForenBeteiligungen;

/**
 * Klasse, die XML-Liste der Foren-Beteiligungen
 */
public class ForenBeteiligungen extends XmlForenBeteiligungen
{
}
