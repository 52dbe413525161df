package de.lanrito.android.business.utils;

import de.lanrito.android.business.IDokument;
import de.lanrito.android.business.persistance.PersistanceManager;

import java.util.regex.Pattern;

/**
 * Search in the document currently open: content (searchArea bit 1) and comments (bit 2), page by
 * page through PDFUtils.textSearchAll. The hits reach the listener one by one.
 */
public class DocSearch extends AbstractSearch {

    private IDokument dokument;
    private boolean async = true;

    public DocSearch(SearchResultListener listener) {
        super(listener);
    }

    /**
     * With async the search runs on its own thread, otherwise on the caller's.
     */
    public DocSearch(SearchResultListener listener, String textToSearch, int searchParams, int searchArea, boolean async) {
        super(listener, textToSearch, searchParams, searchArea, false);
        this.async = async;
    }

    @Override
    public void start() {
        // A null or empty term never starts a search, and a search starts at most once.
        if (!isStarted && textToSearch != null && textToSearch.length() > 0) {
            // The document is fixed at start; changing the current document later does not affect
            // this search.
            dokument = PersistanceManager.getInstance().getCurrentDokument();
            isStarted = true;
            searchNext();
        }
    }

    /**
     * Searches the document; the search parameters mean the same as in FullSearch.
     */
    @Override
    public void searchNext() {
        // This blocks a second concurrent run and any run after completion.
        if (!isSearching && !isDone && isStarted) {
            isSearching = true;
            Thread suche = new Thread() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSearchStarted();
                    }
                    // The bits mean 1 ignore case, 2 regular expression and 4 whole word.
                    boolean ignoreCase = (searchParams & 1) > 0;
                    boolean wholeWord = (searchParams & 4) > 0;
                    boolean isRegexp = (searchParams & 2) > 0;
                    String textQuery = StringUtils.getSearchTerm(textToSearch, ignoreCase, wholeWord);
                    Pattern pattern = StringUtils.getSearchPattern(textQuery, isRegexp);
                    PDFUtils.textSearchAll(DocSearch.this, dokument, textQuery, pattern, searchArea, ignoreCase, isRegexp);
                    // A stopped search stays not done and gets no NO_RESULT entry, so searchNext
                    // can run it again.
                    if (!isStopped) {
                        isDone = true;
                        // With no hits, NO_RESULT still tells the listener that the search is
                        // finished.
                        if (resultsDevice.size() == 0) {
                            add(SearchResultDevice.NO_RESULT);
                        }
                    }
                    // isSearching is already false when onSearchStopped reaches the listener.
                    isSearching = false;
                    if (listener != null) {
                        listener.onSearchStopped();
                    }
                }
            };
            if (async) {
                suche.start();
            } else {
                // run() works on the caller's thread, and so do all the listener callbacks.
                suche.run();
            }
        }
    }

    /**
     * A hit in the content of the document.
     */
    public void onSearchResult(SearchResultDevice result) {
        add(result);
    }
}
