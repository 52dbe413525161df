/*
 * Passes the fixed number 7 and the label "Tagesordnung" to ListSubheading.
 */
package de.lanrito.android.gui;

public class ListSubheadingTagesordnung extends ListSubheading {

    public ListSubheadingTagesordnung() {
        super(7, "Tagesordnung");
    }

}
