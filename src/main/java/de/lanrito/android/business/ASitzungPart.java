/*
 * Abstract base for parts ordered first by a group number and then by a sort number. Subclasses
 * supply both numbers and may override the defaults: no document, no notes and no link.
 */
package de.lanrito.android.business;

public abstract class ASitzungPart {

    private String contentDescription;

    protected ASitzungPart(final String contentDescription) {
        this.contentDescription = contentDescription;
    }

    public abstract int getGroupNr();

    public abstract int getSortNr();

    public IDokument getDokument(){
        return null;
    }

    public boolean hasNotizen(){
        return false;
    }

    public boolean hasLink(){
        return false;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    /**
     * Compares group numbers first and sort numbers only on a tie. For example, groups 7 and 3
     * give 1 whatever the sort numbers are, and equal groups with sorts 2 and 5 give -1.
     */
    public int compareTo(final ASitzungPart pTop){
        if(getGroupNr() > pTop.getGroupNr())
            return 1;
        if(getGroupNr() < pTop.getGroupNr())
            return -1;
        if(getSortNr() > pTop.getSortNr())
            return 1;
        if(getSortNr() < pTop.getSortNr())
            return -1;
        return 0;
    }
}
