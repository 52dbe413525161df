package de.lanrito.android.business.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Common base of the device searches: search term, parameters, state and the hits collected. The
 * flags are read by the search thread and the UI thread and are therefore volatile.
 */
public abstract class AbstractSearch {

    protected SearchResultListener listener;
    protected String textToSearch;
    protected int searchParams;
    protected int searchArea;
    protected int currentIndex = 0;

    protected volatile boolean isStarted = false;
    protected volatile boolean isSearching = false;
    protected volatile boolean isStopped = false;
    protected volatile boolean isDone = false;

    protected List<SearchResultDevice> resultsDevice = new ArrayList<SearchResultDevice>();

    public AbstractSearch(SearchResultListener listener) {
        this.listener = listener;
    }

    /**
     * The caller decides isDone; a search built as done reports isDone at once.
     */
    public AbstractSearch(SearchResultListener listener, String textToSearch, int searchParams, int searchArea, boolean isDone) {
        this(listener);
        this.textToSearch = textToSearch;
        this.searchParams = searchParams;
        this.searchArea = searchArea;
        this.isDone = isDone;
    }

    public abstract void start();

    public abstract void searchNext();

    /**
     * This only sets the flag; the running search has to check it, and its thread is not
     * interrupted.
     */
    public void stop() {
        isStopped = true;
    }

    /**
     * Keeps the hit and reports it to the listener.
     */
    public void add(SearchResultDevice result) {
        // The hit is stored before the listener hears of it, so the listener already finds it in
        // the list.
        resultsDevice.add(result);
        if (listener != null) {
            listener.onSearchResultDevice(result);
        }
    }

    public boolean isSearching() {
        return isSearching;
    }

    public boolean isDone() {
        return isDone;
    }
}
