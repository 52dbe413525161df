package de.lanrito.android.business.utils;

/**
 * Ergebnis für die Offline-Suche.
 */
public class SearchResultDevice {

    /**
     * NO_RESULT and PROGRESS both have a null input and no parts, so they can only be told apart
     * by reference comparison.
     */
    public static SearchResultDevice NO_RESULT = new SearchResultDevice(null);
    /**
     * These marker fields are not final, so any code could reassign them.
     */
    public static SearchResultDevice PROGRESS = new SearchResultDevice(null);

    private SearchInput input;
    private SearchResultDevicePart contentPart;
    private SearchResultDevicePart commentsPart;
    private SearchResultDevicePart notesPart;

    public SearchResultDevice() {
        input = null;
    }

    public SearchResultDevice(SearchInput input) {
        this.input = input;
    }

    public SearchInput getInput() {
        return input;
    }

    public void setInput(SearchInput input) {
        this.input = input;
    }

    public SearchResultDevicePart getContentPart() {
        return contentPart;
    }

    public void setContentPart(SearchResultDevicePart contentPart) {
        this.contentPart = contentPart;
    }

    public SearchResultDevicePart getCommentsPart() {
        return commentsPart;
    }

    public void setCommentsPart(SearchResultDevicePart commentsPart) {
        this.commentsPart = commentsPart;
    }

    public SearchResultDevicePart getNotesPart() {
        return notesPart;
    }

    public void setNotesPart(SearchResultDevicePart notesPart) {
        this.notesPart = notesPart;
    }

    /** Gibt es überhaupt einen Content-, Comments- oder Notesteil? */
    public boolean hasPart() {
        return contentPart != null || commentsPart != null || notesPart != null;
    }

    /** Welche Seite ist die erste, auf welcher der Suchbegriff gefunden wurde? */
    public int getFirstPageNumber() {
        // Stays 0 when no part is set, so 0 means no page is known.
        int lowestPage = 0;

        // wenn Text in Notes gefunden wurde: erster Treffer ist auf der ersten Seite
        if (notesPart != null) {
            // A notes hit takes priority over any content or comment page.
            return 1;
        }
        // wenn Text in Content gefunden wurde: Seite ist verantwortlich
        if (contentPart != null) {
            lowestPage = contentPart.getPageNumber();
        }
        // wenn Text in Comment gefunden wurde: niedrigere Seitennummer wird ggf. angewendet
        if (commentsPart != null) {
            // A content page of 0 is treated as unknown, so the comment page replaces it instead
            // of winning through Math.min; e.g. content 0 and comment 4 give 4, content 3 and
            // comment 5 give 3.
            if (lowestPage > 0) {
                lowestPage = Math.min(lowestPage, commentsPart.getPageNumber());
            }
            else {
                lowestPage = commentsPart.getPageNumber();
            }
        }
        return lowestPage;
    }

}
