/*
 * Passes the fixed number 4 and the label "Aktionen" to ListSubheading.
 */
package de.lanrito.android.gui;

public class ListSubheadingAktionen extends ListSubheading {

    public ListSubheadingAktionen() {
        super(4, "Aktionen");
    }

}
