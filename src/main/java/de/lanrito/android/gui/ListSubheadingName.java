/*
 * Passes the fixed number 2 and the caller's name to ListSubheading.
 */
package de.lanrito.android.gui;

public class ListSubheadingName extends ListSubheading {

    public ListSubheadingName(String name) {
        super(2, name);
    }

}
