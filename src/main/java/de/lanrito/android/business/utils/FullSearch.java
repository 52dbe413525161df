/*
 * Runs a batched full-text search over search inputs taken from PersistanceManager, either the
 * whole list or the current session's list. start() fixes that list, queues a search with the
 * application, marks the search as started and runs the first batch; each later searchNext() call
 * picks up at currentIndex on a new background thread. Content and comment results are cached per
 * document in a map, while notes are matched again for every input. The listener hears the start
 * and stop of each batch, and the search counts as done once every input has been scanned.
 */
package de.lanrito.android.business.utils;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.IDokument;
import de.lanrito.android.business.Notiz;
import de.lanrito.android.business.persistance.PersistanceManager;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FullSearch extends AbstractSearch {

    private LanritoApplication application;
    /**
     * Defaults to the whole list; the setter honours changes only until start() has run.
     */
    private boolean searchAllDocs = true;
    private int listSize;
    /**
     * Chosen once in start(); listSize is cached from it, so the batches walk one fixed snapshot.
     */
    private List<SearchInput> inputList;
    /**
     * Holds the result of the first content search per document, including ones with no hit, so a
     * document that shows up again skips the PDF search.
     */
    private HashMap<IDokument, SearchResultDevice> searched = new HashMap<>();

    public FullSearch(LanritoApplication application, SearchResultListener listener) {
        super(listener);
        this.application = application;
    }

    public FullSearch(LanritoApplication application, SearchResultListener listener,
                      String textToSearch, boolean searchAllDocs, int searchParams, int searchArea,
                      boolean isDone) {
        super(listener, textToSearch, searchParams, searchArea, isDone);
        this.application = application;
        this.searchAllDocs = searchAllDocs;
    }

    public boolean searchAllDocs() {
        return searchAllDocs;
    }

    public void setSearchAllDocs(boolean value) {
        if (!isStarted) {
            searchAllDocs = value;
        }
    }

    @Override
    public void start() {
        // A null or empty search text leaves isStarted false, so later searchNext() threads do no
        // work.
        if (!isStarted && textToSearch != null && textToSearch.length() > 0) {
            if (searchAllDocs) {
                inputList = PersistanceManager.getInstance().getCurrentSearchListAll();
            } else {
                inputList = PersistanceManager.getInstance().getCurrentSearchListSitzung();
            }
            listSize = inputList.size();
            // Passes bit 1 (ignore case) and bit 4 (whole word) of searchParams; bit 2 (regexp) is
            // read only in searchNext().
            application.addSucheToQueue(PersistanceManager.getInstance().getCurrentMandant(), textToSearch, (searchParams & 1) > 0, (searchParams & 4) > 0, listener);
            isStarted = true;
            searchNext();
        }
    }

    @Override
    public synchronized void searchNext() {
        // isSearching is set inside this synchronized method before the thread starts, so a second
        // call cannot launch a parallel batch over the same currentIndex.
        if (!isSearching && !isDone) {
            isSearching = true;
            new Thread() {
                @Override
                public void run() {
                    if (isStarted) {
                        isSearching = true;
                        if (listener != null) {
                            listener.onSearchStarted();
                        }
                        boolean ignoreCase = (searchParams & 1) > 0;
                        boolean wholeWord = (searchParams & 4) > 0;
                        boolean isRegexp = (searchParams & 2) > 0;

                        String textQuery = StringUtils.getSearchTerm(textToSearch, ignoreCase, wholeWord);
                        Pattern pattern = StringUtils.getSearchPattern(textQuery, isRegexp);

                        int cnt = 0;
                        // Only inputs with a hit count toward the 25 limit. If the 25th hit sits
                        // at input 40, the loop stops with currentIndex at 41 and the next call
                        // resumes there.
                        while (!isStopped && currentIndex < listSize && cnt < 25) {
                            SearchInput input = inputList.get(currentIndex);
                            SearchResultDevice resultDevice = new SearchResultDevice(input);
                            if (input.getDokument() != null) {
                                // Only the content and comment parts are copied from the cache;
                                // the notes part below is matched again for this input.
                                if (searched.containsKey(input.getDokument())) {
                                    SearchResultDevice lastResult = searched.get(input.getDokument());
                                    if (lastResult.getContentPart() != null) {
                                        resultDevice.setContentPart(lastResult.getContentPart());
                                    }
                                    if (lastResult.getCommentsPart() != null) {
                                        resultDevice.setCommentsPart(lastResult.getCommentsPart());
                                    }
                                } else {
                                    //Search content in file
                                    if ((searchArea & 3) > 0) {
                                        PDFUtils.textSearchFirst(resultDevice, textQuery, pattern, searchArea, ignoreCase, isRegexp);
                                    }
                                    if (input.getDokument() != null) {
                                        searched.put(input.getDokument(), resultDevice);
                                    }
                                }
                            }

                            //Search in notes and their children, the first match is taken
                            if ((searchArea & 4) > 0) {
                                List<Notiz> notes = input.getNotizen();
                                if (notes != null && notes.size() > 0) {
                                    for (Notiz note : notes) {
                                        // Subject and text are joined with a space only when both
                                        // are non-empty. For example, a subject of "A" with an
                                        // empty text gives "A".
                                        Matcher matcher = pattern.matcher(note.getBetreff() + (note.getBetreff().length() > 0 && note.getText().length() > 0 ? " " : "") + note.getText());
                                        if (matcher.find()) {
                                            // Uses group 3 and the join of group 1, group 3 and
                                            // the last group, so the pattern from getSearchPattern
                                            // must have at least three groups.
                                            resultDevice.setNotesPart(new SearchResultDevicePart(note.getId(), SearchResultDevicePart.FOUND_IN_NOTES, matcher.group(3), matcher.group(1) + matcher.group(3) + matcher.group(matcher.groupCount()), 0));
                                            break;
                                        } else if (note.hasChildren()) {
                                            // Needed to leave the outer loop as well. The first
                                            // top-level note or child that matches, in list order,
                                            // becomes the notes part.
                                            boolean found = false;
                                            for (Notiz childNote : note.getChildren()) {
                                                matcher = pattern.matcher(childNote.getBetreff() + (childNote.getBetreff().length() > 0 && childNote.getText().length() > 0 ? " " : "") + childNote.getText());
                                                if (matcher.find()) {
                                                    resultDevice.setNotesPart(new SearchResultDevicePart(childNote.getId(), SearchResultDevicePart.FOUND_IN_NOTES, matcher.group(3), matcher.group(1) + matcher.group(3) + matcher.group(matcher.groupCount()), 0));
                                                    found = true;
                                                    break;
                                                }
                                            }
                                            if (found) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // An input with no matching part adds nothing and does not use up the
                            // batch limit.
                            if (resultDevice.hasPart()) {
                                add(resultDevice);
                                cnt++;
                            }
                            currentIndex++;
                        }
                        isSearching = false;
                        // Resets the stop request so the next searchNext() call can scan again.
                        isStopped = false;
                        if (listener != null) {
                            listener.onSearchStopped();
                        }
                        // A batch that stopped early at the limit or on request leaves isDone
                        // false, so further calls continue.
                        if (currentIndex == listSize) {
                            isDone = true;
                            if (resultsDevice.size() == 0) {
                                // The NO_RESULT marker lets a finished search with no hits still
                                // report one entry.
                                add(SearchResultDevice.NO_RESULT);
                            }
                        }
                    } else {
                        isSearching = false;
                    }
                }
            }.start();
        }
    }

}
