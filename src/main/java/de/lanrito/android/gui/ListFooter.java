/*
 * List row carrying a title and a text; it sorts by the index given at construction, may carry an
 * id, and always reports group 9, where ListHeader reports 1.
 */
package de.lanrito.android.gui;

import de.lanrito.android.business.ASitzungPart;

public class ListFooter extends ASitzungPart {
    
    private int index;
    private CharSequence title;
    private CharSequence text;
    
    public ListFooter(int index, CharSequence title, CharSequence text) {
        // Without an id, null is passed on to ASitzungPart.
        this(index, title, text, null);
    }

    public ListFooter(int index, CharSequence title, CharSequence text, String id) {
        super(id);
        this.index = index;
        this.title = title;
        this.text = text;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getText() {
        return text;
    }

    @Override
    public int getSortNr() {
        return index;
    }

    @Override
    public int getGroupNr() {
        return 9;
    }


}
