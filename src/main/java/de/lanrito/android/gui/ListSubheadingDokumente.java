/*
 * Passes the fixed number 5 and the label "Dokumente" to ListSubheading.
 */
package de.lanrito.android.gui;

public class ListSubheadingDokumente extends ListSubheading {

    public ListSubheadingDokumente() {
        super(5, "Dokumente");
    }

}
