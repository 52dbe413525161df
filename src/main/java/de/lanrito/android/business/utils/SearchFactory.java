/*
 * Keeps one full search and one document search per Mandant in two static maps, so later code can
 * fetch the search that was started for a Mandant. Each create method builds a new search and
 * stores it under its Mandant, replacing any earlier entry for that key without stopping it. Only
 * removeDocSearch stops the search it takes out. The get methods return null for a Mandant that
 * has no entry.
 */
package de.lanrito.android.business.utils;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Mandant;

import java.util.HashMap;

public class SearchFactory {

    /**
     * Which Mandant objects share an entry depends on how Mandant implements equals and hashCode.
     */
    public static HashMap<Mandant, FullSearch> fullSearches = new HashMap<Mandant, FullSearch>();
    public static HashMap<Mandant, DocSearch> docSearches = new HashMap<Mandant, DocSearch>();

    public static FullSearch createFullSearch(LanritoApplication application, SearchResultListener searchResultListener, Mandant mandant) {
        FullSearch fullSearch = new FullSearch(application, searchResultListener);
        fullSearches.put(mandant, fullSearch);
        return fullSearch;
    }

    public static FullSearch createFullSearch(LanritoApplication application, SearchResultListener searchResultListener, Mandant mandant, String text,
                                              boolean substitutions, int pCount, int tCount, boolean onlineSearch) {
        FullSearch fullSearch = new FullSearch(application, searchResultListener, text, substitutions, pCount, tCount, onlineSearch);
        fullSearches.put(mandant, fullSearch);
        return fullSearch;
    }

    public static FullSearch getFullSearch(Mandant mandant) {
        return fullSearches.get(mandant);
    }

    public static DocSearch createDocSearch(SearchResultListener searchResultListener, Mandant mandant) {
        DocSearch docSearch = new DocSearch(searchResultListener);
        docSearches.put(mandant, docSearch);
        return docSearch;
    }

    public static DocSearch createDocSearch(SearchResultListener searchResultListener, Mandant mandant, String terms, int pCount, int tCount, boolean async) {
        DocSearch docSearch = new DocSearch(searchResultListener, terms, pCount, tCount, async);
        docSearches.put(mandant, docSearch);
        return docSearch;
    }

    public static DocSearch getDocSearch(Mandant mandant) {
        return docSearches.get(mandant);
    }

    /**
     * The entry is removed before it is stopped, so getDocSearch no longer returns a stopped
     * search. A Mandant without an entry is a no-op.
     */
    public static void removeDocSearch(Mandant mandant) {
        DocSearch docSearch = docSearches.remove(mandant);
        if (docSearch != null) {
            docSearch.stop();
        }
    }

}
