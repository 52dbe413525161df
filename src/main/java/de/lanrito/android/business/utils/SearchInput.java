/*
 * Holds the basis one search hit refers to: the Sitzung, Top and part it belongs to, a description
 * of that part, the document that was searched and its notes. All six values come in through the
 * constructor and each has a plain getter and setter, with no checks on any of them.
 */
package de.lanrito.android.business.utils;

import de.lanrito.android.business.ASitzungPart;
import de.lanrito.android.business.IDokument;
import de.lanrito.android.business.Notiz;
import de.lanrito.android.business.Sitzung;
import de.lanrito.android.business.Top;

import java.util.List;

/**
 * Suchbasis: Welche Dokumente werden nach einer Suche durchsucht?
 */
public class SearchInput {

    private Sitzung sitzung;
    private Top top;
    private ASitzungPart part;
    private String partDescr;
    private IDokument dokument;
    /**
     * Holds the same list reference the caller passed, not a copy. It may be null, since nothing
     * checks it.
     */
    private List<Notiz> notizen;

    public SearchInput(Sitzung sitzung, Top top, ASitzungPart part, String partDescr, IDokument dokument, List<Notiz> notizen) {
        this.sitzung = sitzung;
        this.top = top;
        this.part = part;
        this.partDescr = partDescr;
        this.dokument = dokument;
        this.notizen = notizen;
    }

    public Sitzung getSitzung() {
        return sitzung;
    }

    public void setSitzung(Sitzung sitzung) {
        this.sitzung = sitzung;
    }

    public Top getTop() {
        return top;
    }

    public void setTop(Top top) {
        this.top = top;
    }

    public ASitzungPart getPart() {
        return part;
    }

    public void setPart(ASitzungPart part) {
        this.part = part;
    }

    public String getPartDescr() {
        return partDescr;
    }

    public void setPartDescr(String partDescr) {
        this.partDescr = partDescr;
    }

    public IDokument getDokument() {
        return dokument;
    }

    public void setDokument(IDokument dokument) {
        this.dokument = dokument;
    }

    public List<Notiz> getNotizen() {
        return notizen;
    }

    public void setNotizen(List<Notiz> notizen) {
        this.notizen = notizen;
    }

}
