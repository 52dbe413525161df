package de.lanrito.android.business.utils;

import java.util.List;

/**
 * Receives the start and stop of a search, device hits one at a time, and online hits as a list.
 */
public interface SearchResultListener {

	public void onSearchStarted();
	public void onSearchStopped();
	
	public void onSearchResultDevice(SearchResultDevice searchResult);
	public void onSearchResultsOnline(List<SearchResultOnline> list);
	
}
