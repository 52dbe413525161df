/*
 * Describes one place where the offline search found its term, and foundIn tells whether that was
 * the attachment content, the comments or the notes. It holds the matched text, the text around it
 * and the page number. It also holds either a highlights object or an annotation index with a
 * rectangle, depending on which public constructor was used. All three public constructors
 * delegate to the protected full constructor and pass defaults for what they leave out.
 * SearchResultDevice reads the page number to find its first hit page.
 */
package de.lanrito.android.business.utils;

import com.pdftron.pdf.Highlights;

/**
 * Teilergebnis für die Offline-Suche: Inhalt der Anlage, der Kommentare oder der Notizen.
 */
public class SearchResultDevicePart {

    /** Mögliche Orts-Typen. */
    public static final int FOUND_IN_CONTENT = 1;
    public static final int FOUND_IN_COMMENTS = 2;
    public static final int FOUND_IN_NOTES = 3;

    /** ID des momentanen Tops. */
    private int id;

    /** Gibt an, wo gefunden wurde. */
    private int foundIn;

    /** Tatsächlich gefundener String bzw. RegEx Treffer. */
    private String resultString;

    /** String occurrence. */
    private String ambientString;

    /**
     * SearchResultDevice.getFirstPageNumber treats a value above 0 as a page and 0 as no page. It
     * takes the smaller of the content page and the comment page.
     */
    private int pageNumber;
    private Highlights highlights;
    /**
     * This is -1 when the part was built by the notes or highlights constructor.
     */
    private int annotIndex;

    /**
     * Only the annotation constructor fills this rectangle; the other constructors leave all four
     * values at 0.
     */
    private double left;
    private double top;
    private double right;
    private double bottom;

    /** Constructor für Suchtreffer in Notizen. */
    public SearchResultDevicePart(int id, int foundIn, String resultString, String ambientString, int pageNumber) {
        // A notes hit carries no highlights, annotation or rectangle, so it gets null, -1 and
        // zeros.
        this(id, foundIn, resultString, ambientString, pageNumber, null, -1, 0, 0, 0, 0);
    }

    /** Constructor für Suchtreffer in Anlage bzw. in Kommentaren. */
    public SearchResultDevicePart(int id, int foundIn, String resultString, String contextTxt, int pageNumber, Highlights highlights) {
        // This keeps the highlights object and stores contextTxt as ambientString.
        this(id, foundIn, resultString, contextTxt, pageNumber, highlights, -1, 0, 0, 0, 0);
    }

    /** Constructor für Suchtreffer in Anlage bzw. in Kommentaren. */
    public SearchResultDevicePart(int id, int foundIn, String resultString, String ambientString, int pageNumber, int annotIndex, double left, double top, double right, double bottom) {
        // Here highlights stay null, and the hit is located by its annotation index and rectangle
        // instead.
        this(id, foundIn, resultString, ambientString, pageNumber, null, annotIndex, left, top, right, bottom);
    }

    /** Vollständiger Konstruktor. */
    protected SearchResultDevicePart(int id, int foundIn, String resultString, String ambientString, int pageNumber, Highlights highlights, int annotIndex, double left, double top, double right, double bottom) {
        this.id = id;
        this.foundIn = foundIn;
        this.resultString = resultString;
        this.ambientString = ambientString;
        this.pageNumber = pageNumber;
        this.highlights = highlights;
        this.annotIndex = annotIndex;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFoundIn() {
        return foundIn;
    }

    public void setFoundIn(int foundIn) {
        this.foundIn = foundIn;
    }

    public String getResultString() {
        return resultString;
    }

    public void setResultString(String resultString) {
        this.resultString = resultString;
    }

    public String getAmbientString() {
        return ambientString;
    }

    public void setAmbientString(String ambientString) {
        this.ambientString = ambientString;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Highlights getHighlights() {
        return highlights;
    }

    public void setHighlights(Highlights highlights) {
        this.highlights = highlights;
    }

    public int getAnnotIndex() {
        return annotIndex;
    }

    public void setAnnotIndex(int annotIndex) {
        this.annotIndex = annotIndex;
    }

    public double getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public double getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public double getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public double getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

}
