/*
 * Represents one row of an online result list: a group header, a hit entry, a text message or a
 * special placeholder. The constructor that is used fixes the type, and only getters are offered.
 * The static instances are single shared objects for fixed states such as no result, no network or
 * an error. Because of that, NO_RESULT, NO_RESULT_IN_GROUP and PROGRESS can only be told apart by
 * reference, since their fields are equal.
 */
package de.lanrito.android.business.utils;

import de.lanrito.android.business.xml.XmlSuchgruppe;
import de.lanrito.android.business.xml.XmlSuchtreffer;

/**
 * Suchtreffer für Online-Suche.
 */
public class SearchResultOnline {

    public enum Type {
        /** Spezial-Ersatzeintrag anstelle einer Meldung. */
        Special,
        /** Ergebniss-Meldung (kein Ergebnis, Fehler, ändere Suchbegriff...). */
        Message,
        /** Ergebniss-Header (Gruppierung). */
        Header,
        /** Normaler Ergebniss-Eintrag. */
        Entry
    }

    public static SearchResultOnline NO_RESULT = new SearchResultOnline();
    public static SearchResultOnline NO_RESULT_IN_GROUP = new SearchResultOnline();
    public static SearchResultOnline NO_NETWORK = new SearchResultOnline("Derzeit keine Verbindung zum Internet.");
    public static SearchResultOnline NO_ONLINE_SEARCH = new SearchResultOnline("Der Mandant unterstützt keine Online-Suche.");
    public static SearchResultOnline NO_PHRASE_SEARCH = new SearchResultOnline("Die Suche nach einer genauen Zeichenfolge ist nur auf dem Gerät möglich.");
    public static SearchResultOnline ERROR = new SearchResultOnline("Bei der Online-Suche ist ein Fehler aufgetreten.");
    public static SearchResultOnline PROGRESS = new SearchResultOnline();

    /**
     * The no-argument constructor keeps this default, and every other constructor overwrites it.
     */
    private Type type = Type.Special;
    private XmlSuchgruppe gruppe;
    private XmlSuchtreffer treffer;
    private String msg;

    public SearchResultOnline() {
    }

    public SearchResultOnline(XmlSuchgruppe gruppe) {
        this.type = Type.Header;
        this.gruppe = gruppe;
    }

    public SearchResultOnline(XmlSuchtreffer treffer) {
        this.type = Type.Entry;
        this.treffer = treffer;
    }

    public SearchResultOnline(String msg) {
        this.type = Type.Message;
        this.msg = msg;
    }

    public Type getType() {
        return type;
    }

    public XmlSuchgruppe getGruppe() {
        return gruppe;
    }

    public XmlSuchtreffer getTreffer() {
        return treffer;
    }

    public String getMessage() {
        return msg;
    }

}
