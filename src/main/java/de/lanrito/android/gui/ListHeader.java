/*
 * List header row that sorts by its given index, has no id and always reports group 1.
 */
package de.lanrito.android.gui;

import de.lanrito.android.business.ASitzungPart;

public class ListHeader extends ASitzungPart {
    
    private int index;
    
    public ListHeader(int index) {
        super(null);
        this.index = index;
    }

    @Override
    public int getSortNr() {
        return index;
    }

    @Override
    public int getGroupNr() {
        return 1;
    }


}
