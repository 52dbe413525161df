/*
 * Runs a two-pane screen that swaps child fragments for the Sitzung list, a Sitzung, a Top and a
 * document into a right container and, in landscape, a left container. Each show method first sets
 * the left panel's visibility, then replaces the right container only when it holds a different
 * fragment type, choosing slide animations by what it replaces. It then reports the new display
 * state to MainActivity and refreshes the target fragment. init rebuilds the panes from
 * MainActivity's static display state, and the other methods pass events and document actions on
 * to the children.
 */
package de.lanrito.android.gui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lanrito.android.MainActivity;
import de.lanrito.android.MainActivity.DisplayState;
import de.lanrito.android.R;
import de.lanrito.android.business.Sitzung;
import de.lanrito.android.business.Sitzung.Status;
import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.utils.SearchResultDevice;

/**
 * Layout:
 * 
 *  ---------- ----------
 * |          |          |
 * | Liste    | Inhalt 1 |
 * |          |          |
 *  ---------- ----------
 *  
 */

public class SitzungenFragment extends Fragment {

	/**
	 * Shown in the right container in portrait and in the left container in landscape, beside the
	 * Sitzung view.
	 */
	private SitzungslisteFragment sitzungslisteFragment;
	/**
	 * Two SitzungFragment instances exist because one fragment instance can sit in only one
	 * container. The left one sits beside the Top or document view in landscape, and the right one
	 * is the main Sitzung view.
	 */
	private SitzungFragment sitzungFragmentLeft;
	private SitzungFragment sitzungFragmentRight;
	private DocumentFragment dokumentFragment;
	private TopFragment topFragment;
	
	private MainActivity activity;
	private View view;
	/**
	 * Read once in onCreateView. Every show method uses it to decide whether the left container is
	 * shown and filled.
	 */
	private boolean isLandscape;
	
	
	/**
	 * New child fragments are made each time the view is built. The layout must be inflated before
	 * displayLeftPanel and init, because both look up the containers inside view.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		isLandscape = ((MainActivity)getActivity()).isLandscape();
		
		sitzungslisteFragment = new SitzungslisteFragment();	
		sitzungFragmentRight = new SitzungFragment();
		sitzungFragmentLeft = new SitzungFragment();
		dokumentFragment = new DocumentFragment();
		topFragment = new TopFragment();
		
		view = inflater.inflate(R.layout.splitscreen, container, false);
		
		displayLeftPanel(isLandscape);
		init();
	    
	    return view;
	}
	
	/**
	 * Keeps the activity for setDisplayState and setButtonState calls. onAttach runs before
	 * onCreateView, so init can already use it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		this.activity = (MainActivity)activity;
	}
	
    public void showListe() {
    	displayLeftPanel(isLandscape);
    	
    	// The replace is skipped when the list is already shown, so a repeated call plays no
    	// animation. The slide-in-from-left set is also used for the other backward moves below.
    	if (!(getFragmentManager().findFragmentById(R.id.main_container_right) instanceof SitzungslisteFragment)) {
        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
        	transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
        			R.animator.slide_in_right, R.animator.slide_out_left);
        	transaction.replace(R.id.main_container_right, sitzungslisteFragment);
        	transaction.commit();
        }
    	    	
    	activity.setDisplayState(DisplayState.SILISTE, null, DisplayState.SITZUNG);
    }

    public void showSitzung() {
    	displayLeftPanel(isLandscape);
    	
    	// The current Top is cleared whenever the Sitzung view is requested, even when no Sitzung
    	// is selected.
    	PersistanceManager.getInstance().setCurrentTop(null);
    	
    	// Without a current Sitzung nothing is replaced. In landscape the right Sitzung fragment
    	// is still updated, and the state falls back to SILISTE.
    	if (PersistanceManager.getInstance().getCurrentSitzung() != null) {
    		Fragment fragment = getFragmentManager().findFragmentById(R.id.main_container_right);
            if (!(fragment instanceof SitzungFragment)) {
	        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
	        	// From the list the new view slides in from the right; from a document or Top it
	        	// slides in from the left. Any other previous fragment gets no custom animation.
	        	if (fragment instanceof SitzungslisteFragment) {
	        		transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
	        				R.animator.slide_in_left, R.animator.slide_out_right);
	        	} else if (fragment instanceof DocumentFragment || fragment instanceof TopFragment) {
	        		transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
	        				R.animator.slide_in_right, R.animator.slide_out_left);
	        	}
	        	transaction.replace(R.id.main_container_right, sitzungFragmentRight);

	        	// In landscape the list is put in the left pane within the same transaction,
	        	// unless it is already there.
	        	if (isLandscape) {
	        		Fragment left = getFragmentManager().findFragmentById(R.id.main_container_left);
		            if (!(left instanceof SitzungslisteFragment)) {
	        			transaction.replace(R.id.main_container_left, sitzungslisteFragment);
	        		}
	        	}
	        	
	        	transaction.commit();
	        }
            sitzungFragmentRight.update();

            activity.setDisplayState(DisplayState.SITZUNG, null, DisplayState.SITZUNG);
    	} else {
    		if (isLandscape) {
    			sitzungFragmentRight.update();
	    	}
    		
            activity.setDisplayState(DisplayState.SILISTE, null, DisplayState.SILISTE);
    	}	
    }

    /**
     * Both Sitzung fragments are updated and mark the current part before the document is shown
     * with animation.
     */
    public void showSitzungPart() {
    	displayLeftPanel(isLandscape);
    	
    	sitzungFragmentRight.update();
    	sitzungFragmentRight.selectCurrentPart();
        
        sitzungFragmentLeft.update();
        sitzungFragmentLeft.selectCurrentPart();
        
    	showDocument(true);
    }
    
    public void showTop(boolean animated) {
    	displayLeftPanel(isLandscape);
    	
    	// The current Top becomes the current part, with null as the second argument.
    	PersistanceManager.getInstance().setCurrentPart(PersistanceManager.getInstance().getCurrentTop(), null);
    	
    	Fragment fragment = getFragmentManager().findFragmentById(R.id.main_container_right);
        if (!(fragment instanceof TopFragment)) {
        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
        	// The unanimated path replaces only the right container, so in landscape the left pane
        	// keeps whatever it held.
        	if (animated) {
	        	if (fragment instanceof SitzungFragment) {
	        		transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
	        				R.animator.slide_in_left, R.animator.slide_out_right);
	        	} else {
	        		transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
	        				R.animator.slide_in_right, R.animator.slide_out_left);
	        	}

	        	transaction.replace(R.id.main_container_right, topFragment);

	        	if (isLandscape) {
	        		Fragment left = getFragmentManager().findFragmentById(R.id.main_container_left);
		            // instanceof matches either SitzungFragment instance, so a right instance
		            // already sitting on the left is left in place.
		            if (!(left instanceof SitzungFragment)) {
	        			transaction.replace(R.id.main_container_left, sitzungFragmentLeft);
	        		}
	        	}
        	} else {
        		transaction.replace(R.id.main_container_right, topFragment);
        	}
        	
        	transaction.commit();
        }
        
        activity.setDisplayState(DisplayState.TOP, null, DisplayState.TOP);
        
        topFragment.update();
    }
    
    public void showTopPart() {
    	displayLeftPanel(isLandscape);
    	
    	sitzungFragmentRight.update();
    	sitzungFragmentRight.selectCurrentPart();
        
        sitzungFragmentLeft.update();
        sitzungFragmentLeft.selectCurrentPart();
        
    	// Like showSitzungPart, but it ends on the Top view.
    	showTop(true);
    }


    /**
     * Unlike showTop, the animation does not depend on the previous fragment: the document always
     * slides in from the right.
     */
    public void showDocument(boolean animated) {
    	displayLeftPanel(isLandscape);
    	
    	Fragment fragment = getFragmentManager().findFragmentById(R.id.main_container_right);
        if (!(fragment instanceof DocumentFragment)) {
        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
        	if (animated) {
	        	transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
	        			R.animator.slide_in_left, R.animator.slide_out_right);

	        	transaction.replace(R.id.main_container_right, dokumentFragment);

	        	if (isLandscape) {
	        		Fragment left = getFragmentManager().findFragmentById(R.id.main_container_left);
		            if (!(left instanceof SitzungFragment)) {
	        			transaction.replace(R.id.main_container_left, sitzungFragmentLeft);
	        		}
	        	}
        	} else {
        		transaction.replace(R.id.main_container_right, dokumentFragment);
        	}
        	
        	transaction.commit();
        }

    	// saveState runs on every call, even when the document was already displayed and no
    	// transaction ran.
    	dokumentFragment.saveState();
    	
        activity.setDisplayState(DisplayState.SIDOKUMENT, null, DisplayState.SIDOKUMENT);
        
        dokumentFragment.update();
    }
    
    public void showDocumentPage(int page, SearchResultDevice searchResultDevice) {
    	dokumentFragment.showPage(page, searchResultDevice);
    }
    
    public void showAnnotation(int page, int annotation) {
    	dokumentFragment.showAnnotation(page, annotation);
    }
    
    public void clearDocumentHighlights() {
    	dokumentFragment.clearDocumentHighlights();
    }
    
    public boolean saveCurrentAnnotations() {
    	return dokumentFragment.saveCurrentAnnotations();
    }

    /**
     * Differs from showDocument in three ways: it is always animated, in landscape it replaces the
     * left pane without checking its contents, and it reports GRID.
     */
    public void showPdfGrid() {
    	displayLeftPanel(isLandscape);
    	
    	Fragment fragment = getFragmentManager().findFragmentById(R.id.main_container_right);
        if (!(fragment instanceof DocumentFragment)) {
        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
        	transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
        			R.animator.slide_in_left, R.animator.slide_out_right);

        	transaction.replace(R.id.main_container_right, dokumentFragment);

        	if (isLandscape) {
        		transaction.replace(R.id.main_container_left, sitzungFragmentLeft);
        	}
        	
        	transaction.commit();
        }

    	dokumentFragment.saveState();
    	
        activity.setDisplayState(DisplayState.GRID, null, DisplayState.GRID);
        
        dokumentFragment.update();
    }
    
    public void showBookmarkDialog() {
    	dokumentFragment.showBookmarkDialog();
    }
    
    public void showDocOverflowDialog() {
    	dokumentFragment.showOverflowDialog();
    }

    /**
     * SIDOKUMENT and GRID both restore the document view, since the same fragment serves both.
     */
    public void init() {
    	FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (MainActivity.getDisplayState() == DisplayState.SIDOKUMENT || MainActivity.getDisplayState() == DisplayState.GRID) {
        	transaction.replace(R.id.main_container_right, dokumentFragment);
        	
        	if (isLandscape) {
        		transaction.replace(R.id.main_container_left, sitzungFragmentLeft); 
        	}
        } else if (MainActivity.getDisplayState() == DisplayState.TOP) {
        	transaction.replace(R.id.main_container_right, topFragment);
        	
        	if (isLandscape) {
        		transaction.replace(R.id.main_container_left, sitzungFragmentLeft); 
        	}
        } else if (MainActivity.getDisplayState() == DisplayState.SITZUNG) {
        	transaction.replace(R.id.main_container_right, sitzungFragmentRight); 
        	
        	if (isLandscape) {
        		transaction.replace(R.id.main_container_left, sitzungslisteFragment);
        	}
        } else {
        	// In any other state, landscape shows the list on the left and the right Sitzung
        	// fragment on the right. The state is promoted to SITZUNG when a Sitzung is selected.
        	// Portrait shows only the list.
        	if (isLandscape) {
            	transaction.replace(R.id.main_container_right, sitzungFragmentRight);
            	transaction.replace(R.id.main_container_left, sitzungslisteFragment);

            	if (PersistanceManager.getInstance().getCurrentSitzung() != null) {
                    activity.setDisplayState(DisplayState.SITZUNG, null, DisplayState.SITZUNG);
            	}
        	} else {
        		transaction.replace(R.id.main_container_right, sitzungslisteFragment);
        	}
        }
        
    	transaction.commit();
		
		// Runs after the commit so the activity's buttons match the display state, which may just
		// have been changed above.
		activity.setButtonState();
    }
    
    /**
     * The null check covers calls made before onCreateView has created the list fragment.
     */
    public synchronized void setLoadIndicator(boolean active) {
    	if (sitzungslisteFragment != null) {
    		sitzungslisteFragment.setLoadIndicator(active);
		}
    }
    
    public synchronized void updateLastRefresh() {
    	if (sitzungslisteFragment != null) {
    		sitzungslisteFragment.updateLastRefresh();
		}
    }
    
    public synchronized void onSitzungChanged(Sitzung sitzung) {
		// True only when both Sitzungen are non-null and equal. For a null argument or no current
		// selection, only the list is refreshed.
		boolean currentSitzung = (sitzung != null && PersistanceManager.getInstance().getCurrentSitzung() != null && sitzung.equals(PersistanceManager.getInstance().getCurrentSitzung()));

    	// Aktuelle Sitzung Update:
    	if (currentSitzung) {    		
    		// A NO_AUTH status clears the current selection before the list and the Sitzung
    		// fragments are refreshed, so they see no current Sitzung.
    		if (sitzung.getStatus() == Status.NO_AUTH) {
    			PersistanceManager.getInstance().setCurrentSitzung(null);
    		}
    	}
    	
    	sitzungslisteFragment.onSitzungChanged();
    	
    	if (currentSitzung) {
			sitzungFragmentRight.updateCurrentSitzung();
			sitzungFragmentLeft.updateCurrentSitzung();
    	}
    }
 
    public void onSitzungslisteFiltered() {
    	sitzungslisteFragment.recreateList();
    	
    	sitzungFragmentRight.update();
		sitzungFragmentLeft.update();
    }
    
    /**
     * With a current part set, only the left fragment is refreshed, with displayIsDocument.
     * Otherwise only the right one is refreshed, with noErrorMessage. Each flag is ignored in the
     * other branch.
     */
    public void refreshSitzung(boolean displayIsDocument, boolean noErrorMessage) {
    	if (PersistanceManager.getInstance().getCurrentPart() != null) {
    		sitzungFragmentLeft.refreshView(displayIsDocument);
    	} else {
    		sitzungFragmentRight.refreshView(noErrorMessage);
    	}
    }
    
    public void onCurrentGremiumChanged() {
    	sitzungslisteFragment.onCurrentGremiumChanged();
    }
    
    public void reloadDokument() {
    	dokumentFragment.reloadDokument();
    }

    public int getDokumentPageCount() {
    	return dokumentFragment.getPageCount();
    }

	/**
	 * Both views are shown or hidden together with GONE, so the right container can take the whole
	 * width. The null checks let a layout without these views pass. view must already be inflated.
	 */
	public void displayLeftPanel(boolean display) {
		int visibility = display ? View.VISIBLE : View.GONE;
		
		View left = view.findViewById(R.id.main_container_left);
		if (left != null) {
			left.setVisibility(visibility);
		}
		
		View splitter = view.findViewById(R.id.main_separator);
		if (splitter != null) {
			splitter.setVisibility(visibility);
		}
		
	}

}
