/*
 * Extends XmlBenutzer with the Mandant the user belongs to.
 */
package de.lanrito.android.business;

import de.lanrito.android.business.xml.XmlBenutzer;

public class User extends XmlBenutzer {
    private Mandant mandant;

    public User(Mandant mandant) {
        this.mandant = mandant;
    }

    public Mandant getMandant() {
        return mandant;
    }


}
