/*
 * Runs the screen shown after login: a head bar with the Mandant selector and context buttons
 * above one content area. showBereich swaps the fragment in that area, and the static displayState
 * records the navigation level inside the Sitzungen area, which showButtons and goBack both read.
 * A runnable re-posted every two seconds between onResume and onPause calls checkZustand, which
 * turns each Mandant's connection state into prompts for a TAN, a password change or an error.
 * Setting up or editing a Mandant runs a chain of requests (checkMandant, login, checkInfo), and
 * the checkedMandant field drops answers that arrive after the test has ended. The activity also
 * hosts the search dialog, the notes dialog, runtime permission requests and the opening of files
 * in other apps.
 */
package de.lanrito.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import de.lanrito.android.business.DokSammlungDokument;
import de.lanrito.android.business.GremienListItem;
import de.lanrito.android.business.Gremium;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Mandant.ConnectStatus;
import de.lanrito.android.business.Notiz;
import de.lanrito.android.business.Parlament;
import de.lanrito.android.business.Sitzung;
import de.lanrito.android.business.Top;
import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.utils.AbstractSearch;
import de.lanrito.android.business.utils.DateUtils;
import de.lanrito.android.business.utils.FileUtils;
import de.lanrito.android.business.utils.FullSearch;
import de.lanrito.android.business.utils.SearchFactory;
import de.lanrito.android.business.utils.SearchInput;
import de.lanrito.android.business.utils.SearchResultDevice;
import de.lanrito.android.business.utils.SearchResultDevicePart;
import de.lanrito.android.business.utils.SearchResultListener;
import de.lanrito.android.business.utils.SearchResultOnline;
import de.lanrito.android.business.xml.XmlInfo;
import de.lanrito.android.gui.ClosableSpinner;
import de.lanrito.android.gui.DokSammlungFragment;
import de.lanrito.android.gui.NotesDialog;
import de.lanrito.android.gui.SettingChecklistDialog;
import de.lanrito.android.gui.SettingsFragment;
import de.lanrito.android.gui.SitzungenFragment;
import de.lanrito.android.gui.WebFragment;
import de.lanrito.android.net.GetInfoRequest;
import de.lanrito.android.net.GetServerInfoRequest;
import de.lanrito.android.net.HttpClient;
import de.lanrito.android.net.HttpRequest;
import de.lanrito.android.net.HttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Main screen after login: a head bar with the Mandant selector and the buttons the current screen
 * asks for, and one content area for the Sitzungen, the document collection, the web pages or the
 * settings. It also asks for the user input that LanritoApplication's connection states need
 * (mTAN/TOTP, password change, connection errors) and checks storage limit and log-off timeout.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Navigation levels of the Sitzungen area: list, Sitzung, TOP, open document and page grid.
	 * goBack steps up through them in that order, and showButtons derives the visible head buttons
	 * from them.
	 */
	public enum DisplayState { SILISTE, SITZUNG, TOP, SIDOKUMENT, GRID }

	/**
	 * The ordinal is saved under "bereich" and read back with values(), so reordering the
	 * constants changes which area a recreated activity restores.
	 */
	private enum Bereich { SITZUNGEN, DOKUMENTE, WEB, EINSTELLUNGEN }

	/**
	 * Callback for checkAndRequestPermission; requestId echoes the id the caller passed in.
	 */
	public interface OnRequestPermissionsResultListener {
		void onPermissionRequestResult(int requestId, boolean isGranted);
	}

	/** Static, so SitzungenFragment restores its panes from it after a recreation. */
	private static DisplayState displayState = DisplayState.SILISTE;

	/**
	 * FEHLER and FEHLERTEXTE are parallel arrays: getFehlerText picks the text at the index where
	 * the Mandant's status appears, so both must keep the same length and order. A status not
	 * listed here gets the generic text.
	 */
	private static final ConnectStatus[] FEHLER = { ConnectStatus.UNREACHABLE, ConnectStatus.HOST_UNKNOWN, ConnectStatus.SSL_ERROR,
		ConnectStatus.LOGIN_FAILED, ConnectStatus.SERVER_ERROR, ConnectStatus.NO_APP_XML, ConnectStatus.XML_PARSER_ERROR,
		ConnectStatus.MTAN_FAILED, ConnectStatus.MTAN_INIT_NEEDED };
	private static final String[] FEHLERTEXTE = { "Der Server ist nicht erreichbar.", "Der Server ist unbekannt.",
		"Die sichere Verbindung (SSL) ist fehlgeschlagen.", "Die Anmeldung ist fehlgeschlagen. Bitte prüfen Sie die Zugangsdaten.",
		"Auf dem Server ist ein Fehler aufgetreten.", "Der Server unterstützt die App nicht.", "Die Antwort des Servers ist ungültig.",
		"Die Anmeldung mit TAN ist fehlgeschlagen.", "Für die Anmeldung muss zuerst ein TAN-Verfahren eingerichtet werden." };

	/**
	 * Cast from getApplication in onCreate; it holds the request queue, the lock timeout and the
	 * connection error bookkeeping that this activity reads.
	 */
	private LanritoApplication app;
	/**
	 * Created with the activity on the UI thread; network listeners use it to move their work onto
	 * that thread, and it carries the polling runnable.
	 */
	private Handler handler = new Handler();
	/**
	 * Starts at SITZUNGEN; onCreate overwrites it from the saved bundle on recreation.
	 */
	private Bereich bereich = Bereich.SITZUNGEN;
	/**
	 * Set only when showBereich creates a SitzungenFragment or onCreate finds one after
	 * recreation; any other area sets it to null.
	 */
	private SitzungenFragment sitzungenFragment;
	/**
	 * Set from outside through setNotesDialog and cleared in onNotesDialogClosed; while it is set,
	 * showNotizen opens no second dialog.
	 */
	private NotesDialog notesDialog;
	/**
	 * The running search; it is stopped when a new search starts and when the search dialog
	 * closes, and searchNext continues it.
	 */
	private AbstractSearch suche;
	/**
	 * Last load state seen by checkZustand; only a change of it re-runs setButtonState, so reload
	 * and progress buttons swap once per change rather than every poll.
	 */
	private boolean loading;

	/** Mandant being tested before it is saved (new) or before its changed access data are taken over. */
	private Mandant checkedMandant;
	/**
	 * Existing Mandant whose access data are being changed, or null while a new Mandant is being
	 * set up. checkWaitingForTan is true after the login answered that a TAN is needed;
	 * checkZustand then goes on with checkInfo once the test Mandant's status is OK. checkDialog
	 * is the progress dialog of the test, closed in endCheck.
	 */
	private Mandant checkedZiel;
	private boolean checkWaitingForTan;
	private AlertDialog checkDialog;

	/**
	 * Counter behind getPermissionRequestID; the map below keeps the listener of each open request
	 * under its id until the answer arrives.
	 */
	private int permissionRequestId = 0;
	private SparseArray<OnRequestPermissionsResultListener> permissionListener = new SparseArray<OnRequestPermissionsResultListener>();

	/**
	 * Head bar views, looked up once in onCreate; showButtons sets the visibility of most of them
	 * on every call.
	 */
	private View kopf, backButton, reload, progress, notizen, inhalt, mehr, searchButton, titel;
	private TextView seiten, titelText, untertitelText;
	private ViewGroup webZurueck, webVor;
	/**
	 * Lists MandantEintrag objects built by reloadMandanten.
	 */
	private ClosableSpinner mandanten;

	/**
	 * Each run re-posts itself 2000 ms later, so checkZustand repeats every two seconds from the
	 * post in onResume until onPause removes the callbacks. Posting it again without that removal
	 * would start a second loop.
	 */
	private Runnable checkRunnable = new Runnable() {
		public void run() {
			checkZustand();
			handler.postDelayed(this, 2000);
		}
	};

	/**
	 * Wires the head buttons and the selector, then either restores the area after recreation or,
	 * on a fresh start, picks a Mandant and opens the Sitzungen area.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (LanritoApplication)this.getApplication();
		this.setContentView(R.layout.main);

		this.kopf = this.findViewById(R.id.main_kopf);
		this.backButton = this.findViewById(R.id.main_btn_zurueck);
		this.mandanten = (ClosableSpinner)this.findViewById(R.id.main_mandanten);
		this.titel = this.findViewById(R.id.main_titel);
		this.titelText = (TextView)this.findViewById(R.id.main_titel_text);
		this.untertitelText = (TextView)this.findViewById(R.id.main_untertitel_text);
		this.webZurueck = (ViewGroup)this.findViewById(R.id.main_web_zurueck);
		this.webVor = (ViewGroup)this.findViewById(R.id.main_web_vor);
		this.reload = this.findViewById(R.id.main_btn_reload);
		this.progress = this.findViewById(R.id.main_btn_progress);
		this.notizen = this.findViewById(R.id.main_btn_notizen);
		this.seiten = (TextView)this.findViewById(R.id.main_btn_seiten);
		this.inhalt = this.findViewById(R.id.main_btn_inhalt);
		this.mehr = this.findViewById(R.id.main_btn_mehr);
		this.searchButton = this.findViewById(R.id.main_btn_suchen);

		// One listener serves all head buttons; onKopfClick tells them apart by identity, and the
		// menu button by its id.
		View.OnClickListener klick = new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.this.onKopfClick(v);
			}
		};
		for (View v : new View[] { this.backButton, this.notizen, this.seiten, this.inhalt, this.mehr, this.searchButton, this.findViewById(R.id.main_btn_menue) }) {
			v.setOnClickListener(klick);
		}
		// The spinner also reports a selection when reloadMandanten calls setSelection, not only
		// when the user picks an entry.
		this.mandanten.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				MandantEintrag e = (MandantEintrag)parent.getItemAtPosition(position);
				PersistanceManager pm = PersistanceManager.getInstance();
				// The comparison makes a report for the entry that already matches the current
				// Mandant and its filter do nothing, so only a real change resets the area.
				if ((e.mandant != pm.getCurrentMandant()) || (e.parlament != e.mandant.getFilter())) {
					pm.setCurrentMandant(e.mandant);
					e.mandant.setFilter(e.parlament);
					// Reset to the list level before the area is rebuilt, because a new
					// SitzungenFragment builds its panes from displayState.
					displayState = DisplayState.SILISTE;
					MainActivity.this.showBereich(Bereich.SITZUNGEN);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		if (savedInstanceState != null) {
			// Restores the area saved in onSaveInstanceState; 0, the SITZUNGEN ordinal, applies
			// when the key is missing.
			this.bereich = Bereich.values()[savedInstanceState.getInt("bereich", 0)];
			// Fragments survive recreation in the fragment manager, so the SitzungenFragment
			// already in the content area is taken over instead of creating one.
			Fragment f = this.getFragmentManager().findFragmentById(R.id.main_inhalt);
			if (f instanceof SitzungenFragment) {
				this.sitzungenFragment = (SitzungenFragment)f;
			}
		} else {
			// Without a current Mandant the standard Mandant becomes current; that can still be
			// null when none is stored.
			if (PersistanceManager.getInstance().getCurrentMandant() == null) {
				PersistanceManager.getInstance().setCurrentMandant(PersistanceManager.getInstance().getStandardMandant());
			}
			this.showBereich(Bereich.SITZUNGEN);
			// A launching intent whose data URI has the host "mandant" opens the setup dialog for
			// a new Mandant right after the Sitzungen area.
			Uri uri = this.getIntent().getData();
			if ((uri != null) && "mandant".equals(uri.getHost())) {
				this.showEditMandantDialog(new Mandant());
			}
		}
		// Built on every create; false keeps the current Mandant and the display state.
		this.reloadMandanten(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as ordinal; onCreate maps it back through Bereich.values().
		outState.putInt("bereich", this.bereich.ordinal());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity with the application as the current one; onPause removes it
		// again.
		this.app.setCurrentActivity(this);
		// When the timeout expired while the activity was hidden, it closes instead of showing
		// data.
		if (this.isLogoffDue()) {
			this.finish();
			return;
		}
		// When the application reports news, the PDF viewer opens in news mode on top of this
		// screen.
		if (this.app.showNews()) {
			this.startActivity(new Intent(this, PdfViewerActivity.class).putExtra(PdfViewerActivity.EXTRA_TYPE, PdfViewerActivity.TYPE_NEWS));
		}
		// The first check runs at once; checkRunnable schedules the following ones.
		this.handler.post(this.checkRunnable);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling first, so no prompt from checkZustand opens while the activity is paused.
		this.handler.removeCallbacks(this.checkRunnable);
		this.app.removeCurrentActivity(this);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Each touch or key resets the lock timeout, but not once it has expired, so the touch
		// that wakes the screen cannot prolong an expired session; the next check then finishes
		// the activity.
		if (!this.isLogoffDue()) {
			this.app.resetLockTimeout();
		}
	}

	@Override
	public void onBackPressed() {
		// goBack handles every level it knows; only when it returns false does the system default
		// run and leave the activity.
		if (!this.goBack()) {
			super.onBackPressed();
		}
	}

	/* ======================================================================================
	 * Anzeige und Navigation
	 * ====================================================================================== */

	public static DisplayState getDisplayState() {
		// Static, so its value outlives the activity instance; SitzungenFragment and others read
		// it through this getter.
		return displayState;
	}

	/**
	 * Stores the state of the Sitzungen area; in landscape the list and the Sitzung are shown side
	 * by side, so there the second state applies. A title replaces the computed head title.
	 */
	public void setDisplayState(DisplayState state, String titel, DisplayState querState) {
		// In landscape the list and the Sitzung are visible together, so the caller's landscape
		// state is stored there. Example: a caller passing SITZUNG and SILISTE stores SILISTE in
		// landscape.
		displayState = this.isLandscape() ? querState : state;
		this.setButtonState();
		if (titel != null) {
			// A non-null title replaces the one showButtons just computed; null keeps the computed
			// one.
			this.setHeadTitle(titel, null);
		}
	}

	/** Returns the SitzungenFragment only while its views exist. */
	private SitzungenFragment getSitzungenFragment() {
		// A fragment object can exist before its views are created or after they are destroyed;
		// callers treat null as nothing to do.
		return ((this.sitzungenFragment != null) && (this.sitzungenFragment.getView() != null)) ? this.sitzungenFragment : null;
	}

	/**
	 * Replaces the content area. Fragments placed by the old one in the activity's fragment manager
	 * (the Sitzungen panes, the settings pane) are removed with it, and a new SitzungenFragment
	 * rebuilds its panes from the display state.
	 */
	private void showBereich(Bereich neu) {
		FragmentManager fm = this.getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// All four containers are cleared in one transaction, including the panes that
		// SitzungenFragment and SettingsFragment placed in the activity's fragment manager, so no
		// pane of the old area stays behind.
		for (int id : new int[] { R.id.main_container_left, R.id.main_container_right, R.id.settings_right_fragment, R.id.main_inhalt }) {
			Fragment f = fm.findFragmentById(id);
			if (f != null) {
				transaction.remove(f);
			}
		}
		Fragment fragment;
		// Cleared first so that only the Sitzungen branch sets it again.
		this.sitzungenFragment = null;
		if (neu == Bereich.SITZUNGEN) {
			fragment = this.sitzungenFragment = new SitzungenFragment();
		} else if (neu == Bereich.DOKUMENTE) {
			fragment = new DokSammlungFragment();
		} else if (neu == Bereich.WEB) {
			fragment = new WebFragment();
		} else {
			fragment = new SettingsFragment();
		}
		this.bereich = neu;
		transaction.add(R.id.main_inhalt, fragment);
		// commitAllowingStateLoss lets the area change from dialog callbacks that may run after
		// onSaveInstanceState; executePendingTransactions applies it at once, so the new fragment
		// exists when setButtonState and callers such as openSearchResult use it.
		transaction.commitAllowingStateLoss();
		fm.executePendingTransactions();
		// Only the web area gets a fixed title here; the others start empty and showButtons sets
		// theirs.
		this.setHeadTitle(neu == Bereich.WEB ? "Internetseiten" : "", null);
		this.setButtonState();
	}

	/** Head back button and device back: one step up; false at the top level. */
	private boolean goBack() {
		// Returns true when it moved. Example: in portrait at SITZUNG without a previous Sitzung
		// it shows the list; in landscape in the same state it returns false, because the list is
		// already visible beside the Sitzung, so the device back leaves the activity.
		PersistanceManager pm = PersistanceManager.getInstance();
		SitzungenFragment s = this.getSitzungenFragment();
		if (this.bereich != Bereich.SITZUNGEN) {
			// Any other area first returns to the Sitzungen area.
			this.showBereich(Bereich.SITZUNGEN);
		} else if (s == null) {
			// Without fragment views there is nothing to step back in.
			return false;
		} else if (displayState == DisplayState.GRID) {
			s.showDocument(false);
		} else if (displayState == DisplayState.SIDOKUMENT) {
			// A document opened from a TOP returns to that TOP, one opened from the Sitzung
			// returns to the Sitzung.
			if (pm.getCurrentTop() != null) {
				s.showTop(true);
			} else {
				s.showSitzung();
			}
		} else if (displayState == DisplayState.TOP) {
			s.showSitzung();
		} else if ((displayState == DisplayState.SITZUNG) && (pm.getPreviousSitzung() != null)) {
			// back from a Sitzung reached through a reference of another Sitzung's TOP
			Top top = pm.getPreviousTop();
			// The previous Sitzung becomes current again; with a previous TOP that TOP's part is
			// shown, otherwise the Sitzung itself.
			pm.setCurrentSitzung(pm.getPreviousSitzung());
			if (top != null) {
				pm.setCurrentTop(top);
				s.showTopPart();
			} else {
				s.showSitzung();
			}
		} else if ((displayState == DisplayState.SITZUNG) && !this.isLandscape()) {
			s.showListe();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * showSitzung, showTop, showDocument and refreshSitzung forward to the SitzungenFragment and
	 * do nothing while it has no views.
	 */
	public void showSitzung() {
		if (this.getSitzungenFragment() != null) {
			this.getSitzungenFragment().showSitzung();
		}
	}

	public void showTop(boolean animated) {
		if (this.getSitzungenFragment() != null) {
			this.getSitzungenFragment().showTop(animated);
		}
	}

	public void showDocument(boolean animated) {
		if (this.getSitzungenFragment() != null) {
			this.getSitzungenFragment().showDocument(animated);
		}
	}

	public void refreshSitzung(boolean displayIsDocument, boolean noErrorMessage) {
		if (this.getSitzungenFragment() != null) {
			this.getSitzungenFragment().refreshSitzung(displayIsDocument, noErrorMessage);
		}
	}

	public void onSitzungChanged(final Sitzung sitzung) {
		// runOnUiThread lets callers on any thread use this; on the UI thread it runs at once.
		this.runOnUiThread(new Runnable() {
			public void run() {
				SitzungenFragment s = MainActivity.this.getSitzungenFragment();
				if (s != null) {
					s.onSitzungChanged(sitzung);
					s.updateLastRefresh();
					// Only the open document of the changed Sitzung is reloaded; another Sitzung's
					// change leaves the document as it is.
					if ((displayState == DisplayState.SIDOKUMENT) && sitzung.equals(PersistanceManager.getInstance().getCurrentSitzung())) {
						// the reload drops the open document, so its unsaved annotations are saved first
						s.saveCurrentAnnotations();
						s.reloadDokument();
					}
				}
			}
		});
	}

	/** Posted, so it runs after the application has stored the rest of the info, e.g. the Parlamente of the selector. */
	public void onSitzungslisteChanged() {
		this.handler.post(new Runnable() {
			public void run() {
				// False keeps the current Mandant and display state while the selector picks up
				// changed Parlamente.
				MainActivity.this.reloadMandanten(false);
				SitzungenFragment s = MainActivity.this.getSitzungenFragment();
				if (s != null) {
					s.onSitzungslisteFiltered();
					s.updateLastRefresh();
				}
			}
		});
	}

	/* ======================================================================================
	 * Kopfleiste
	 * ====================================================================================== */

	public void setButtonState() {
		// Uses the stored displayState; setSitzungButtonsVisible and setTopButtonsVisible show the
		// buttons of a fixed level without storing it.
		this.showButtons(displayState);
	}

	public void setSitzungButtonsVisible() {
		this.showButtons(DisplayState.SITZUNG);
	}

	public void setTopButtonsVisible() {
		this.showButtons(DisplayState.TOP);
	}

	/**
	 * Same as setButtonState; the web area's buttons follow from bereich, not from the state.
	 */
	public void setWebButtonsVisible() {
		this.showButtons(displayState);
	}

	/**
	 * Recomputes every head button and the title from area, state, orientation, load flag and
	 * current notes. Example: portrait at SITZUNG while loading shows back, title, progress, notes
	 * and search, and hides selector, reload and the document buttons.
	 */
	private void showButtons(DisplayState state) {
		PersistanceManager pm = PersistanceManager.getInstance();
		boolean sitzungen = this.bereich == Bereich.SITZUNGEN;
		boolean web = this.bereich == Bereich.WEB;
		// dokument covers the open document and its page grid, detail covers Sitzung and TOP,
		// auswahl the levels where the selector replaces the title.
		boolean dokument = sitzungen && ((state == DisplayState.SIDOKUMENT) || (state == DisplayState.GRID));
		boolean detail = sitzungen && ((state == DisplayState.SITZUNG) || (state == DisplayState.TOP));
		boolean auswahl = sitzungen && ((state == DisplayState.SILISTE) || ((state == DisplayState.SITZUNG) && this.isLandscape()));
		// Back is hidden only where goBack returns false: at the list and at a landscape Sitzung
		// without a previous Sitzung.
		this.showView(this.backButton, !sitzungen || dokument || (state == DisplayState.TOP)
				|| ((state == DisplayState.SITZUNG) && (!this.isLandscape() || (pm.getPreviousSitzung() != null))));
		this.showView(this.mandanten, auswahl);
		this.showView(this.titel, !auswahl);
		this.showView(this.webZurueck, web);
		this.showView(this.webVor, web);
		// In Sitzung and TOP, reload and progress are exclusive; the web area always has reload.
		this.showView(this.reload, web || (detail && !this.loading));
		this.showView(this.progress, detail && this.loading);
		this.showView(this.notizen, detail || (sitzungen && (state == DisplayState.SIDOKUMENT)));
		// Highlighted when the current part or TOP has notes, or, with no current part, when the
		// current Sitzung has notes.
		this.notizen.setSelected(pm.currentPartHasNotes() || pm.currentTopHasNotes()
				|| ((pm.getCurrentPart() == null) && (pm.getCurrentSitzung() != null) && pm.getCurrentSitzung().hasNotizen()));
		this.showView(this.seiten, dokument);
		// The same button toggles: in the grid it is labelled to lead back to the document.
		this.seiten.setText(state == DisplayState.GRID ? "Dokument" : "Seiten");
		this.showView(this.inhalt, sitzungen && (state == DisplayState.SIDOKUMENT));
		this.showView(this.mehr, sitzungen && (state == DisplayState.SIDOKUMENT));
		this.showView(this.searchButton, sitzungen && (state != DisplayState.GRID));
		// The web area is not handled here and keeps the title showBereich set.
		if (this.bereich == Bereich.DOKUMENTE) {
			this.setHeadTitle("Dokumentensammlung", null);
		} else if (this.bereich == Bereich.EINSTELLUNGEN) {
			this.setHeadTitle("Einstellungen", null);
		} else if (sitzungen) {
			// Without a current Sitzung the title is empty.
			Sitzung s = pm.getCurrentSitzung();
			if (s == null) {
				this.setHeadTitle("", null);
			} else if (state == DisplayState.SITZUNG) {
				this.setHeadTitle(s.getMainListTitle(), s.getFormattedDateAndTime());
			} else if ((state == DisplayState.TOP) && (pm.getCurrentTop() != null)) {
				this.setHeadTitle(pm.getCurrentTop().getName(), s.getMainListTitle());
			} else {
				// Document and grid: the part title with the Sitzung as subtitle.
				this.setHeadTitle(pm.getCurrentPartTitle(), s.getMainListTitle());
			}
		}
	}

	private void showView(View v, boolean sichtbar) {
		// GONE rather than INVISIBLE, so hidden buttons release their space in the bar.
		v.setVisibility(sichtbar ? View.VISIBLE : View.GONE);
	}

	public void setHeadTitle(String title, String subtitle) {
		this.titelText.setText(title);
		this.untertitelText.setText(subtitle);
		// The subtitle line is hidden for null or empty text.
		this.showView(this.untertitelText, (subtitle != null) && (subtitle.length() > 0));
	}

	/**
	 * These getters hand head bar views to the content fragments; showButtons still sets their
	 * visibility, so a fragment's own visibility change lasts only until the next showButtons
	 * call.
	 */
	public View getReloadButton() {
		return this.reload;
	}

	public View getProgressButton() {
		return this.progress;
	}

	public ViewGroup getWebBackButton() {
		return this.webZurueck;
	}

	public ViewGroup getWebForwardButton() {
		return this.webVor;
	}

	public View getBookmarkButton() {
		return this.inhalt;
	}

	public View getDocOverflowButton() {
		return this.mehr;
	}

	/** Screen x of the content area, which the document tool popups are placed from. */
	public int getMenuWidth() {
		// getLocationOnScreen fills x then y; only x is returned.
		int[] pos = new int[2];
		this.findViewById(R.id.main_inhalt).getLocationOnScreen(pos);
		return pos[0];
	}

	public int getHeadHeight() {
		// Zero before the bar has been laid out.
		return this.kopf.getHeight();
	}

	/**
	 * The document buttons need the SitzungenFragment and are ignored without it; back, notes,
	 * search and menu work in every area.
	 */
	private void onKopfClick(View v) {
		SitzungenFragment s = this.getSitzungenFragment();
		if (v == this.backButton) {
			this.goBack();
		} else if (v == this.notizen) {
			// The current notes are cleared before the notes dialog opens without an initial note.
			PersistanceManager.getInstance().setCurrentNotes(null);
			this.showNotesList();
		} else if ((v == this.seiten) && (s != null)) {
			if (displayState == DisplayState.GRID) {
				s.showDocument(false);
			} else {
				s.showPdfGrid();
			}
		} else if ((v == this.inhalt) && (s != null)) {
			s.showBookmarkDialog();
		} else if ((v == this.mehr) && (s != null)) {
			s.showDocOverflowDialog();
		} else if (v == this.searchButton) {
			this.showSuche();
		} else if (v.getId() == R.id.main_btn_menue) {
			this.showMenue(v);
		}
	}

	/**
	 * Item ids 1 to 7 are fixed and the listener switches on them. Dokumentensammlung appears only
	 * when the current Mandant has a document collection, Internetseiten only when a Mandant is
	 * current.
	 */
	private void showMenue(View anker) {
		final Mandant m = PersistanceManager.getInstance().getCurrentMandant();
		PopupMenu popup = new PopupMenu(this, anker);
		Menu menu = popup.getMenu();
		menu.add(0, 1, 0, "Sitzungen");
		if ((m != null) && m.hasDocCollection()) {
			menu.add(0, 2, 0, "Dokumentensammlung");
		}
		if (m != null) {
			menu.add(0, 3, 0, "Internetseiten");
		}
		menu.add(0, 4, 0, "Einstellungen");
		menu.add(0, 5, 0, "Mandant hinzufügen");
		menu.add(0, 6, 0, "Handbuch");
		menu.add(0, 7, 0, "Beenden");
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case 1: MainActivity.this.showBereich(Bereich.SITZUNGEN); break;
				case 2: MainActivity.this.showBereich(Bereich.DOKUMENTE); break;
				case 3: MainActivity.this.showBereich(Bereich.WEB); break;
				case 4: MainActivity.this.showBereich(Bereich.EINSTELLUNGEN); break;
				case 5: MainActivity.this.showEditMandantDialog(new Mandant()); break;
				case 6:
					MainActivity.this.startActivity(new Intent(MainActivity.this, PdfViewerActivity.class).putExtra(PdfViewerActivity.EXTRA_TYPE, PdfViewerActivity.TYPE_MANUAL));
					break;
				// Id 7, Beenden: LoginActivity is started with EXTRA_FINISH and CLEAR_TOP, and
				// this activity finishes.
				default:
					MainActivity.this.startActivity(new Intent(MainActivity.this, LoginActivity.class)
							.putExtra(LoginActivity.EXTRA_FINISH, true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					MainActivity.this.finish();
				}
				return true;
			}
		});
		popup.show();
	}

	/* ======================================================================================
	 * Mandanten
	 * ====================================================================================== */

	/** Entry of the Mandant selector: a Mandant, or one of its Parlamente as list filter. */
	private static class MandantEintrag {
		/**
		 * parlament is null for the entry of the Mandant itself, otherwise that Parlament is the
		 * filter chosen with it.
		 */
		private Mandant mandant;
		private Parlament parlament;

		MandantEintrag(Mandant mandant, Parlament parlament) {
			this.mandant = mandant;
			this.parlament = parlament;
		}

		@Override
		public String toString() {
			// Label in the selector, for example "A – B" for Mandant A filtered to Parlament B.
			return this.parlament == null ? this.mandant.getName() : this.mandant.getName() + " – " + this.parlament.getName();
		}
	}

	/**
	 * Rebuilds the Mandant selector. With true Mandanten were added or deleted: a vanished current
	 * Mandant is replaced by the standard one and the Sitzungen area starts again at the list.
	 */
	public void reloadMandanten(boolean geaendert) {
		PersistanceManager pm = PersistanceManager.getInstance();
		// After a Mandant was deleted the current one may no longer be in the list.
		if (geaendert && !pm.getMandanten().contains(pm.getCurrentMandant())) {
			pm.setCurrentMandant(pm.getStandardMandant());
		}
		List<MandantEintrag> eintraege = new ArrayList<MandantEintrag>();
		// Index of the entry to select. Example: Mandant A with Parlamente P1 and P2, then B;
		// current A with filter P2 gives entries A, A – P1, A – P2, B and auswahl 2.
		int auswahl = 0;
		for (Mandant m : pm.getMandanten()) {
			if (m == pm.getCurrentMandant()) {
				auswahl = eintraege.size();
			}
			eintraege.add(new MandantEintrag(m, null));
			List<Parlament> parlamente = pm.getParlamente(m);
			// Parlament entries are added only when a Mandant has more than one; with a single
			// Parlament only the Mandant entry is listed.
			for (int i = 0; (parlamente.size() > 1) && (i < parlamente.size()); i++) {
				if ((m == pm.getCurrentMandant()) && (parlamente.get(i) == m.getFilter())) {
					auswahl = eintraege.size();
				}
				eintraege.add(new MandantEintrag(m, parlamente.get(i)));
			}
		}
		ArrayAdapter<MandantEintrag> adapter = new ArrayAdapter<MandantEintrag>(this, android.R.layout.simple_spinner_item, eintraege) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView v = (TextView)super.getView(position, convertView, parent);
				// White text for the closed spinner shown in the head bar; the dropdown keeps its
				// default look.
				v.setTextColor(0xFFFFFFFF);
				return v;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.mandanten.setAdapter(adapter);
		// Selecting fires the listener set in onCreate, which ignores the entry when it already
		// matches.
		if (eintraege.size() > 0) {
			this.mandanten.setSelection(auswahl);
		}
		// After added or deleted Mandanten the Sitzungen area is rebuilt at the list level; other
		// areas keep their content.
		if (geaendert) {
			displayState = DisplayState.SILISTE;
			if (this.bereich == Bereich.SITZUNGEN) {
				this.showBereich(Bereich.SITZUNGEN);
			}
		}
	}

	/**
	 * Appends a field to the form in call order and returns it so the caller can read it later;
	 * null text leaves it empty.
	 */
	private EditText addFeld(LinearLayout layout, String hinweis, String text, int inputType) {
		EditText e = new EditText(this);
		e.setHint(hinweis);
		e.setText(text);
		e.setInputType(inputType);
		layout.addView(e);
		return e;
	}

	private LinearLayout createFormular(String hinweis) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16 dp in pixels; at density 2.0 the sides get 32 px and the top 16 px.
		int pad = (int)(16 * this.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad / 2, pad, 0);
		// When a hint is given it is the form's first child, which showChpwdInputDialog relies on
		// when it updates the rules.
		if (hinweis != null) {
			TextView t = new TextView(this);
			t.setText(hinweis);
			layout.addView(t);
		}
		return layout;
	}

	/**
	 * Access data of a Mandant; a new Mandant (isNew) is set up with them. The data are tested by
	 * server info, login and info before the new Mandant is saved or the changes are taken over.
	 */
	public void showEditMandantDialog(final Mandant m) {
		// Fields are filled from the Mandant; nothing is written back to it until the test chain
		// succeeds.
		final boolean neu = m.isNew();
		final int text = InputType.TYPE_CLASS_TEXT;
		LinearLayout layout = this.createFormular(null);
		final EditText name = this.addFeld(layout, "Bezeichnung", m.getName(), text);
		final EditText server = this.addFeld(layout, "Serveradresse, z.B. www.example.de/lanrito", m.getBase(), text | InputType.TYPE_TEXT_VARIATION_URI);
		final CheckBox https = new CheckBox(this);
		https.setText("Sichere Verbindung (https)");
		// A Mandant without server address, such as a new one, starts with https and login
		// checked.
		https.setChecked((m.getBase() == null) || m.useHttps());
		layout.addView(https);
		final CheckBox anmeldung = new CheckBox(this);
		anmeldung.setText("Anmeldung erforderlich");
		anmeldung.setChecked((m.getBase() == null) || m.isLoginNeeded());
		layout.addView(anmeldung);
		// When a last name is stored, the first field shows the first name; otherwise it shows the
		// user id.
		boolean mitNamen = (m.getNname() != null) && (m.getNname().length() > 0);
		final EditText kennung = this.addFeld(layout, "Benutzerkennung oder Vorname", mitNamen ? m.getVname() : m.getUid(), text);
		final EditText nachname = this.addFeld(layout, "Nachname (bei Anmeldung mit Namen)", m.getNname(), text);
		final EditText kennwort = this.addFeld(layout, "Kennwort", m.getPwd(), text | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this)
			.setTitle(neu ? "Mandant einrichten" : "Zugangsdaten - " + m.getName())
			.setView(layout)
			.setCancelable(false)
			.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling while no Mandant exists closes the activity; otherwise the dialog
					// just closes.
					if (PersistanceManager.getInstance().getMandanten().size() == 0) {
						MainActivity.this.finish();
					}
				}
			})
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String base = server.getText().toString().trim();
					boolean sicher = https.isChecked();
					if (base.startsWith("https://") || base.startsWith("http://")) {
						sicher = base.startsWith("https://");
						base = base.substring(base.indexOf("//") + 2);
					}
					// The test runs on a new copy, so the edited Mandant stays untouched if the
					// test fails.
					Mandant test = new Mandant(sicher, base, name.getText().toString().trim(), anmeldung.isChecked(),
							kennung.getText().toString().trim(), nachname.getText().toString().trim(), kennwort.getText().toString().trim());
					// For an existing Mandant, its server version and key are carried over to the
					// copy.
					if (!neu) {
						test.setServerVersion(m.getServerVersion());
						test.setKey(m.getKey());
					}
					// A null target marks the setup of a new Mandant.
					MainActivity.this.checkMandant(test, neu ? null : m);
				}
			}).show();
	}

	/** Starts the test chain server info, login, info; the connection states end it on errors. */
	private void checkMandant(final Mandant test, Mandant ziel) {
		// checkedMandant works as a token: each callback of the chain returns once it no longer
		// equals this test, so answers of a failed, finished or replaced test are dropped.
		this.checkedMandant = test;
		this.checkedZiel = ziel;
		this.checkWaitingForTan = false;
		if (ziel == null) {
			// A new Mandant is registered as the PersistanceManager's new Mandant during the test;
			// success and failure both reset this to null.
			PersistanceManager.getInstance().setNewMandant(test);
		}
		this.checkDialog = new AlertDialog.Builder(this).setTitle(test.getName()).setMessage("Verbindung wird geprüft...").setCancelable(false).show();
		this.app.reloadServerInfo(test, new HttpRequest.ResultListener() {
			public void onResultReceived(HttpRequest request) {
				if (MainActivity.this.checkedMandant != test) {
					return;
				}
				MainActivity.this.app.processServerInfo((GetServerInfoRequest)request);
				int code = MainActivity.this.getFehlerCode(request);
				// Only success, unreachable server and server error go on to the login; any other
				// code ends the test.
				if ((code != HttpResponse.NO_ERROR) && (code != HttpResponse.ERROR_UNREACHABLE) && (code != HttpResponse.ERROR_SERVER_ERROR)) {
					MainActivity.this.onCheckFailed(test, null);
				} else {
					// without server info (8, 11) an old server (version 3) is assumed, and the test goes on
					test.setConnectStatus(ConnectStatus.OK);
					MainActivity.this.app.addLoginToQueue(test, new HttpRequest.ResultListener() {
						public void onResultReceived(HttpRequest request) {
							int code = MainActivity.this.getFehlerCode(request);
							// Once a TAN is awaited, later login answers are ignored; checkZustand
							// continues the chain when the TAN step ends.
							if ((MainActivity.this.checkedMandant != test) || MainActivity.this.checkWaitingForTan) {
								return;
							} else if (code == HttpResponse.ERROR_MTAN_NEEDED) {
								MainActivity.this.checkWaitingForTan = true;
							} else if ((code != HttpResponse.NO_ERROR) && (code != HttpResponse.ERROR_CHPWD_NEEDED)) {
								MainActivity.this.onCheckFailed(test, null);
							} else {
								MainActivity.this.checkInfo(test);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * A request without result yields ERROR_UNKNOWN_ERROR; a result without error yields NO_ERROR.
	 */
	private int getFehlerCode(HttpRequest request) {
		if (request.getResult() == null) {
			return HttpResponse.ERROR_UNKNOWN_ERROR;
		}
		return request.getResult().errorOccured() ? request.getResult().getErrorCode() : HttpResponse.NO_ERROR;
	}

	/**
	 * Last step: loads the info with the test data and, on success, saves the new Mandant or
	 * copies the data into the target.
	 */
	private void checkInfo(final Mandant test) {
		this.app.reloadInfo(test, new HttpRequest.ResultListener() {
			public void onResultReceived(HttpRequest request) {
				int code = MainActivity.this.getFehlerCode(request);
				if (MainActivity.this.checkedMandant != test) {
					return;
				} else if ((code != HttpResponse.NO_ERROR) && (code != HttpResponse.ERROR_CHPWD_NEEDED)) {
					MainActivity.this.onCheckFailed(test, null);
					return;
				}
				Mandant ziel = MainActivity.this.checkedZiel;
				// Info exists only for NO_ERROR; after a demanded password change it is null and
				// the user check below is skipped.
				XmlInfo info = (code == HttpResponse.NO_ERROR) ? ((GetInfoRequest)request).getInfo() : null;
				// Access data of an existing Mandant may not switch to another user; a stored user
				// number of 0 skips this check.
				if ((ziel != null) && (info != null) && (ziel.getUserLfdnr() != 0) && (ziel.getUserLfdnr() != info.getBenutzer().getLfdnr())) {
					MainActivity.this.onCheckFailed(test, "Die Zugangsdaten gehören zu einem anderen Benutzer.");
					return;
				}
				// Ended before saving, so any answer of this test that still arrives is dropped.
				MainActivity.this.endCheck(test);
				PersistanceManager pm = PersistanceManager.getInstance();
				Fragment f = MainActivity.this.getFragmentManager().findFragmentById(R.id.main_inhalt);
				if (ziel == null) {
					pm.setNewMandant(null);
					// When saving fails the message is shown and the new Mandant is not kept.
					if (!pm.saveNewMandant(test)) {
						MainActivity.this.showMeldung(test.getName(), "Der Mandant konnte nicht gespeichert werden.");
						return;
					}
					// server info, info and the lists of the new Mandant are loaded as at the start
					MainActivity.this.app.startReloadTask();
					// The settings area updates its own list through onNew; elsewhere the selector
					// is rebuilt with a reset.
					if (f instanceof SettingsFragment) {
						((SettingsFragment)f).onNew();
					} else {
						MainActivity.this.reloadMandanten(true);
					}
				} else {
					// The client of the target is invalidated before its fields change, together
					// with the copy of every access field below.
					HttpClient.invalidate(ziel);
					ziel.setUseHttps(test.useHttps());
					ziel.setBase(test.getBase());
					ziel.setName(test.getName());
					ziel.setLoginNeeded(test.isLoginNeeded());
					ziel.setUid(test.getUid());
					ziel.setVname(test.getVname());
					ziel.setNname(test.getNname());
					ziel.setPwd(test.getPwd());
					ziel.setServerVersion(test.getServerVersion());
					// An empty key from the test leaves the stored key as it is.
					if ((test.getKey() != null) && (test.getKey().length() > 0)) {
						ziel.setKey(test.getKey());
					}
					ziel.setConnectStatus(ConnectStatus.OK);
					pm.saveMandant(ziel);
					// The error marker is reset so new errors are reported again, then the info is
					// reloaded with the new data and the selector rebuilt without reset.
					MainActivity.this.app.resetConnectErrorShown(ziel);
					MainActivity.this.app.reloadInfo(ziel);
					MainActivity.this.reloadMandanten(false);
					if (f instanceof SettingsFragment) {
						((SettingsFragment)f).updateCurrentMandant();
					}
				}
			}
		});
	}

	/**
	 * Clearing checkedMandant stops the chain's callbacks and removes the test Mandant from the
	 * list checkZustand walks; checkedZiel stays until the next test.
	 */
	private void endCheck(Mandant test) {
		if (this.checkDialog != null) {
			this.checkDialog.dismiss();
		}
		HttpClient.invalidate(test);
		this.checkedMandant = null;
		this.checkDialog = null;
	}

	/** Reports a failed test; nothing is saved, and the access data can be corrected. */
	private void onCheckFailed(final Mandant test, String text) {
		// Only the running test can fail; calls for an ended one, such as a late TAN cancel, do
		// nothing.
		if (this.checkedMandant != test) {
			return;
		}
		// Kept for the OK button, which reopens the dialog with it.
		final Mandant ziel = this.checkedZiel;
		this.endCheck(test);
		if (ziel == null) {
			PersistanceManager.getInstance().setNewMandant(null);
		}
		if (text == null) {
			text = this.getFehlerText(test);
		}
		new AlertDialog.Builder(this)
			.setTitle("Einrichtung fehlgeschlagen")
			.setMessage(text)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// For a new Mandant the dialog reopens with the tested copy, so the typed data
					// are shown again; for an existing one it reopens with the stored target data.
					test.setConnectStatus(ConnectStatus.OK);
					MainActivity.this.showEditMandantDialog(ziel != null ? ziel : test);
				}
			}).show();
	}

	/**
	 * Falls back to the generic text when the status is not in FEHLER; the Mandant's error
	 * message, when present, is added on a new line in parentheses.
	 */
	private String getFehlerText(Mandant m) {
		String text = "Die Verbindung ist fehlgeschlagen.";
		for (int i = 0; i < FEHLER.length; i++) {
			if (FEHLER[i] == m.getConnectStatus()) {
				text = FEHLERTEXTE[i];
			}
		}
		return (m.getErrorMessage() != null) ? text + "\n(" + m.getErrorMessage() + ")" : text;
	}

	public void showNoAccessDataChangesMessage() {
		this.showMeldung("Zugangsdaten", "Die Zugangsdaten können nur mit bestehender Internetverbindung geändert werden.");
	}

	public void showNoEditAccountMessage() {
		this.showMeldung("Kennwort", "Das Kennwort kann nur mit bestehender Internetverbindung geändert werden.");
	}

	private void showMeldung(String titel, String text) {
		new AlertDialog.Builder(this).setTitle(titel).setMessage(text).setPositiveButton("OK", null).show();
	}

	/**
	 * Password change, by choice (settings) or because the server demands it (CHPWD_IN_PROGRESS).
	 * A forced change that fails is asked for again.
	 */
	public void showChpwdInputDialog(final Mandant m, final boolean forced) {
		// The customized word for the password labels the title and all three fields.
		final String wort = PersistanceManager.getInstance().getCustomizing(m).custom("Kennwort");
		// The hint TextView is always created here, since the argument is never null, so it is the
		// layout's first child.
		final LinearLayout layout = this.createFormular((forced ? "Der Server verlangt eine Änderung. " : "") + this.getKennwortRegeln(m));
		final int pwd = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		final EditText alt = this.addFeld(layout, "bisheriges " + wort, null, pwd);
		final EditText neu = this.addFeld(layout, "neues " + wort, null, pwd);
		final EditText bestaetigung = this.addFeld(layout, "neues " + wort + " wiederholen", null, pwd);
		// When the password rules are missing they are loaded, and the hint's first child is
		// updated on the UI thread once the answer arrives.
		if (m.getPwdInfo() == null) {
			this.app.getPwdInfo(m, new HttpRequest.ResultListener() {
				public void onResultReceived(HttpRequest request) {
					MainActivity.this.handler.post(new Runnable() {
						public void run() {
							((TextView)layout.getChildAt(0)).setText((forced ? "Der Server verlangt eine Änderung. " : "") + MainActivity.this.getKennwortRegeln(m));
						}
					});
				}
			});
		}
		new AlertDialog.Builder(this)
			.setTitle(wort + " ändern - " + m.getName())
			.setView(layout)
			.setCancelable(false)
			.setNegativeButton("Abbrechen", null)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A status left from a failed attempt is reset before the next request: to
					// CHPWD_IN_PROGRESS when forced, otherwise to OK.
					if (m.getConnectStatus() == ConnectStatus.CHPWD_FAILED) {
						m.setConnectStatus(forced ? ConnectStatus.CHPWD_IN_PROGRESS : ConnectStatus.OK);
					}
					MainActivity.this.app.changePwd(m, alt.getText().toString(), neu.getText().toString(), bestaetigung.getText().toString(), new HttpRequest.ResultListener() {
						public void onResultReceived(HttpRequest request) {
							// the listener runs before the application has evaluated the result
							MainActivity.this.handler.post(new Runnable() {
								public void run() {
									MainActivity.this.onKennwortChanged(m, forced);
								}
							});
						}
					});
				}
			}).show();
	}

	private String getKennwortRegeln(Mandant m) {
		// No rules or a minimum length of 0 or less give an empty hint. Example: a minimum of 8
		// gives "Mindestlänge: 8 Zeichen".
		if ((m.getPwdInfo() == null) || (m.getPwdInfo().getMussMinLaenge() <= 0)) {
			return "";
		}
		return "Mindestlänge: " + m.getPwdInfo().getMussMinLaenge() + " Zeichen";
	}

	/**
	 * Reads the outcome from the Mandant's status after the application has processed the answer.
	 * On failure the server message is used for CHPWD_FAILED, the status text otherwise, and a
	 * forced change reopens the input dialog above the message.
	 */
	private void onKennwortChanged(Mandant m, boolean forced) {
		if (m.getConnectStatus() == ConnectStatus.OK) {
			Toast.makeText(this, "Das Kennwort wurde geändert.", Toast.LENGTH_LONG).show();
			Fragment f = this.getFragmentManager().findFragmentById(R.id.main_inhalt);
			if (f instanceof SettingsFragment) {
				((SettingsFragment)f).updateCurrentMandant();
			}
		} else {
			String text = (m.getConnectStatus() == ConnectStatus.CHPWD_FAILED) ? m.getErrorMessage() : this.getFehlerText(m);
			// The status is set back before the dialogs open, to CHPWD_IN_PROGRESS when the change
			// is forced, otherwise to OK.
			m.setConnectStatus(forced ? ConnectStatus.CHPWD_IN_PROGRESS : ConnectStatus.OK);
			this.showMeldung("Kennwort nicht geändert", text);
			if (forced) {
				this.showChpwdInputDialog(m, true);
			}
		}
	}

	/** Asks for the mTAN or TOTP code the server wants (MTAN_IN_PROGRESS with reason 0, 1 or 2). */
	private void showTanInput(final Mandant m) {
		// TOTP Mandanten are asked for an authenticator code, all others for an mTAN by SMS.
		String art = (m.getMTanType() == Mandant.MTanType.TOTP) ? "TOTP-Code" : "mTAN";
		// An error message of "2" adds the hint that the code entered before was wrong.
		String hinweis = "2".equals(m.getErrorMessage()) ? "Der eingegebene Code war falsch. " : "";
		hinweis += (m.getMTanType() == Mandant.MTanType.TOTP) ? "Bitte geben Sie den Code aus Ihrer Authenticator-App ein."
				: "Bitte geben Sie die per SMS erhaltene mTAN ein.";
		LinearLayout layout = this.createFormular(hinweis);
		// Number-only keyboard for the code.
		final EditText tan = this.addFeld(layout, art, null, InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(this)
			.setTitle(art + " - " + m.getName())
			.setView(layout)
			.setCancelable(false)
			.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// a Mandant being set up is not kept waiting for its TAN
					MainActivity.this.onCheckFailed(m, "Die Anmeldung wurde abgebrochen.");
				}
			})
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The shown-marker for MTAN_IN_PROGRESS is reset, so a later request for a
					// TAN, for example after a wrong code, is shown again.
					MainActivity.this.app.resetConnectErrorShown(m, ConnectStatus.MTAN_IN_PROGRESS);
					MainActivity.this.app.addMtanRequestToQueue(m, tan.getText().toString().trim());
				}
			}).show();
	}

	/**
	 * Runs every two seconds while the activity is shown: log-off timeout, prompts and messages for
	 * the connection states, load indicator, storage limit, and the Mandant test after a TAN.
	 */
	private void checkZustand() {
		// The lock timeout is checked on every poll, so an expired session closes even without
		// user input.
		if (this.isLogoffDue()) {
			this.finish();
			return;
		}
		PersistanceManager pm = PersistanceManager.getInstance();
		// A copy of the stored Mandanten plus the test Mandant, which is not stored yet but can
		// also need a TAN or fail.
		List<Mandant> liste = new ArrayList<Mandant>(pm.getMandanten());
		Mandant test = this.checkedMandant;
		if (test != null) {
			liste.add(test);
			// The TAN step is over when the test Mandant's status is OK again; the chain continues
			// with the info request.
			if (this.checkWaitingForTan && (test.getConnectStatus() == ConnectStatus.OK)) {
				this.checkWaitingForTan = false;
				this.checkInfo(test);
			}
		}
		for (final Mandant m : liste) {
			ConnectStatus status = m.getConnectStatus();
			String grund = m.getErrorMessage();
			// Skipped: OK, running login, failed password change (handled by its own dialog), a
			// TAN state without reason, and every state the application says not to show.
			if ((status == ConnectStatus.OK) || (status == ConnectStatus.LOGIN_IN_PROGRESS) || (status == ConnectStatus.CHPWD_FAILED)
					|| ((status == ConnectStatus.MTAN_IN_PROGRESS) && (grund == null)) || !this.app.doShowConnectError(m, status, grund)) {
				continue;
			}
			// The state is marked as shown before any dialog opens; the next poll follows two
			// seconds later while the dialog is still up.
			this.app.setConnectErrorShown(m, status, grund);
			if (status == ConnectStatus.MTAN_IN_PROGRESS) {
				this.showTanInput(m);
			} else if (status == ConnectStatus.CHPWD_IN_PROGRESS) {
				this.showChpwdInputDialog(m, true);
			} else if (m == test) {
				this.onCheckFailed(test, null);
			} else {
				new AlertDialog.Builder(this)
					.setTitle("Verbindung - " + m.getName())
					.setMessage(this.getFehlerText(m))
					.setNegativeButton("OK", null)
					.setPositiveButton("Erneut versuchen", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Retrying resets and saves the status, then reloads the info and the
							// Sitzung list of that Mandant.
							m.setConnectStatus(ConnectStatus.OK);
							PersistanceManager.getInstance().saveMandant(m);
							MainActivity.this.app.reloadInfo(m);
							MainActivity.this.app.reloadSiList(m, false);
						}
					}).show();
			}
		}
		if (this.app.doShowNoInetConnectionMessage()) {
			Toast.makeText(this, "Keine Internetverbindung", Toast.LENGTH_LONG).show();
		}
		// The load indicator and the reload/progress swap only apply in the Sitzungen area with
		// fragment views.
		boolean l = this.app.isLoading();
		if ((this.bereich == Bereich.SITZUNGEN) && (this.getSitzungenFragment() != null)) {
			this.getSitzungenFragment().setLoadIndicator(l);
			if (l != this.loading) {
				this.loading = l;
				this.setButtonState();
			}
		}
		// The dialog blocks further storage checks while it is open; the dismiss listener releases
		// the block whichever button closed it.
		if (pm.isStorageUpperLevelExceeded()) {
			this.app.setMemoryExceededCheckBlocked(true);
			new AlertDialog.Builder(this)
				.setTitle("Speicherplatz")
				.setMessage("Der eingestellte Speicherplatz ist überschritten. Sollen die Daten der ältesten Sitzungen vom Gerät entfernt werden?")
				.setNegativeButton("Nein", null)
				.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PersistanceManager.getInstance().startCleanUp();
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						MainActivity.this.app.setMemoryExceededCheckBlocked(false);
					}
				}).show();
		}
	}

	/** Log-off is due when the timeout has passed and the standard Mandant needs a login. */
	private boolean isLogoffDue() {
		// Without a standard Mandant, or when it needs no login, log-off is never due.
		Mandant standard = PersistanceManager.getInstance().getStandardMandant();
		return (standard != null) && standard.isLoginNeeded() && this.app.lockTimeoutExpired();
	}

	/* ======================================================================================
	 * Dialoge
	 * ====================================================================================== */

	public Dialog createGremienAboDialog(final Mandant m, final SettingChecklistDialog.OnChangeListener<GremienListItem> listener) {
		// Lists the Mandant's active Gremien with the subscribed ones checked; the reset button
		// offers the user's own Gremien again.
		final PersistanceManager pm = PersistanceManager.getInstance();
		final GremienListItem[] gremien = pm.getActiveGremienList(m);
		ArrayAdapter<GremienListItem> adapter = new ArrayAdapter<GremienListItem>(this, android.R.layout.simple_list_item_multiple_choice, gremien);
		return new SettingChecklistDialog<GremienListItem>(this, "Gremien abonnieren", false, pm.getAboGremien(m), adapter,
				new SettingChecklistDialog.OnChangeListener<GremienListItem>() {
					public void onChange(List<GremienListItem> list) {
						// Only entries that are Gremium objects and whose subscription differs
						// from the new selection are changed and saved.
						for (GremienListItem item : gremien) {
							if ((item instanceof Gremium) && (((Gremium)item).isAbo() != list.contains(item))) {
								((Gremium)item).setAbo(list.contains(item));
								pm.saveGremium((Gremium)item);
								// a subscribed Gremium's Sitzungen that are not on the device are loaded
								for (Sitzung s : pm.getSitzungenGremien(m, true)) {
									if (list.contains(item) && s.gremiumIsInList(item.getLfdnr()) && (s.getSyncStatus() == Sitzung.SyncStatus.IGNORE)) {
										pm.syncSitzung(s);
									}
								}
							}
						}
						// The caller's listener runs after all changes are saved.
						if (listener != null) {
							listener.onChange(list);
						}
					}
				}, "Zurücksetzen", "Sollen wieder die eigenen Gremien abonniert werden?", pm.getMeineGremien(m));
	}

	/**
	 * Date picker for the first date of the Sitzungen shown; the date is stored before the caller's
	 * listener runs. At most getMaxZurueck() years back.
	 */
	public Dialog createTimeSpanDialog(final Mandant m, final DatePickerDialog.OnDateSetListener listener) {
		// The picker starts at the stored first date.
		Calendar c = Calendar.getInstance();
		c.setTime(m.getFirstdate());
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				Calendar neu = Calendar.getInstance();
				// clear drops the time fields, so the new first date is midnight of the chosen day
				// in the device time zone.
				neu.clear();
				neu.set(year, month, day);
				m.setFirstdate(neu.getTime());
				// the next list asks for every Sitzung from the new date, not only for changed ones
				m.setSitzungTimestamp(DateUtils.EMPTY_TIMESTAMP);
				PersistanceManager.getInstance().saveMandant(m);
				if (listener != null) {
					listener.onDateSet(view, year, month, day);
				}
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		// With maxZurueck 2 the earliest date is two years before today; 0 or less sets no lower
		// bound.
		if (m.getMaxZurueck() > 0) {
			Calendar min = Calendar.getInstance();
			min.add(Calendar.YEAR, -m.getMaxZurueck());
			dialog.getDatePicker().setMinDate(min.getTimeInMillis());
		}
		// No date in the future can be chosen.
		dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
		dialog.setTitle("Sitzungen anzeigen ab");
		return dialog;
	}

	/* ======================================================================================
	 * Notizen
	 * ====================================================================================== */

	public void showNotesList() {
		this.showNotizen(null);
	}

	private void showNotizen(Notiz notiz) {
		// While a notes dialog is registered no second one opens; the note passed in is then
		// ignored.
		if (this.notesDialog == null) {
			NotesDialog dialog = new NotesDialog();
			dialog.setInitialNote(notiz);
			dialog.show(this.getSupportFragmentManager(), "notizen");
		}
	}

	public NotesDialog getNotesDialog() {
		return this.notesDialog;
	}

	public void setNotesDialog(NotesDialog dialog) {
		this.notesDialog = dialog;
	}

	public void onNotesDialogClosed() {
		// Clears current notes, then redraws the notes button and the Sitzung so new or deleted
		// notes show.
		this.notesDialog = null;
		PersistanceManager.getInstance().setCurrentNotes(null);
		this.setButtonState();
		this.refreshSitzung(false, false);
	}

	/** Posted, never run at once: the notes list calls this while it still walks its selection. */
	public void refreshNotes(final boolean failed, final Notiz.UploadAction action, final boolean changedOnlineNote) {
		this.handler.post(new Runnable() {
			public void run() {
				if (MainActivity.this.notesDialog != null) {
					MainActivity.this.notesDialog.refresh(failed, action, changedOnlineNote);
				} else if (failed) {
					Toast.makeText(MainActivity.this, "Die Notiz konnte nicht übertragen werden.", Toast.LENGTH_LONG).show();
				}
				MainActivity.this.setButtonState();
				MainActivity.this.refreshSitzung(false, false);
			}
		});
	}

	/* ======================================================================================
	 * Suche
	 * ====================================================================================== */

	/**
	 * Search term and hit list. In a document the document is searched (hits highlighted),
	 * otherwise all documents, comments and notes on the device and online.
	 */
	private void showSuche() {
		// Fixed when the dialog opens; changing the level later does not switch the search mode.
		final boolean imDokument = displayState == DisplayState.SIDOKUMENT;
		// This exact string object is the label of the "more hits" row; the click handler finds it
		// by identity.
		final String weitere = "Weitere Treffer suchen...";
		LinearLayout layout = this.createFormular(null);
		LinearLayout zeile = new LinearLayout(this);
		final EditText text = new EditText(this);
		text.setHint("Suchbegriff");
		text.setSingleLine(true);
		zeile.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button start = new Button(this);
		start.setText("Suchen");
		zeile.addView(start);
		layout.addView(zeile);
		// Suchparameter: Bit 1 ganze Wörter, Bit 2 Groß-/Kleinschreibung, Bit 4 genaue Zeichenfolge
		final CheckBox[] optionen = new CheckBox[3];
		String[] namen = { "Ganze Wörter", "Groß-/Kleinschreibung beachten", "Genaue Zeichenfolge" };
		for (int i = 0; i < optionen.length; i++) {
			optionen[i] = new CheckBox(this);
			optionen[i].setText(namen[i]);
			layout.addView(optionen[i]);
		}
		// Whole words is the default.
		optionen[0].setChecked(true);
		final ProgressBar fortschritt = new ProgressBar(this);
		fortschritt.setVisibility(View.GONE);
		layout.addView(fortschritt);
		ListView liste = new ListView(this);
		// Height 0 with weight 1 gives the hit list the remaining space of the dialog.
		layout.addView(liste, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		// The adapter holds device hits, online hits and the "more" row; getTrefferText formats
		// each.
		final ArrayAdapter<Object> treffer = new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView v = (TextView)super.getView(position, convertView, parent);
				v.setText(MainActivity.this.getTrefferText(this.getItem(position)));
				return v;
			}
		};
		liste.setAdapter(treffer);
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(imDokument ? "Im Dokument suchen" : "Suchen")
			.setView(layout)
			.setNegativeButton("Schließen", null)
			.create();
		// The search may call from other threads, so every callback moves its work to the UI
		// thread.
		final SearchResultListener listener = new SearchResultListener() {
			public void onSearchStarted() {
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						fortschritt.setVisibility(View.VISIBLE);
					}
				});
			}

			public void onSearchStopped() {
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						fortschritt.setVisibility(View.GONE);
						// When the search stopped before it was done, the "more" row is added once
						// at the end.
						if ((MainActivity.this.suche != null) && !MainActivity.this.suche.isDone() && (treffer.getPosition(weitere) < 0)) {
							treffer.add(weitere);
						}
					}
				});
			}

			public void onSearchResultDevice(final SearchResultDevice result) {
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						// PROGRESS markers only report progress and are not listed.
						if (result != SearchResultDevice.PROGRESS) {
							treffer.add(result);
						}
					}
				});
			}

			public void onSearchResultsOnline(final List<SearchResultOnline> list) {
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						for (SearchResultOnline r : list) {
							if (r != SearchResultOnline.PROGRESS) {
								treffer.add(r);
							}
						}
					}
				});
			}
		};
		start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String s = text.getText().toString().trim();
				Mandant m = PersistanceManager.getInstance().getCurrentMandant();
				// An empty term or no current Mandant starts nothing.
				if ((s.length() == 0) || (m == null)) {
					return;
				}
				// A running search is stopped and its hits cleared before the new one starts.
				if (MainActivity.this.suche != null) {
					MainActivity.this.suche.stop();
				}
				treffer.clear();
				// Builds the bit mask from the three boxes. Example: whole words and exact string
				// give 1 | 4 = 5; all three give 7.
				int parameter = (optionen[0].isChecked() ? 1 : 0) | (optionen[1].isChecked() ? 2 : 0) | (optionen[2].isChecked() ? 4 : 0);
				if (imDokument) {
					// Old highlights are cleared before the document is searched again.
					MainActivity.this.clearDocumentHighlights();
					MainActivity.this.suche = SearchFactory.createDocSearch(listener, m, s, parameter, 3, true);
				} else {
					FullSearch fullSearch = SearchFactory.createFullSearch(MainActivity.this.app, listener, m, s, true, parameter, 7, false);
					// The full search is also registered as the PersistanceManager's current
					// search.
					PersistanceManager.getInstance().setCurrentSearch(fullSearch);
					MainActivity.this.suche = fullSearch;
				}
				MainActivity.this.suche.start();
			}
		});
		liste.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object o = treffer.getItem(position);
				// The "more" row removes itself and asks the search for its next hits.
				if (o == weitere) {
					treffer.remove(o);
					MainActivity.this.suche.searchNext();
				} else if ((o instanceof SearchResultDevice) && (imDokument || (((SearchResultDevice)o).getInput() != null))) {
					dialog.dismiss();
					MainActivity.this.openSearchResult((SearchResultDevice)o, imDokument);
				} else if ((o instanceof SearchResultOnline) && (((SearchResultOnline)o).getType() == SearchResultOnline.Type.Entry)) {
					dialog.dismiss();
					PersistanceManager.getInstance().setCurrentWebUrl(((SearchResultOnline)o).getTreffer().getLink());
					MainActivity.this.showBereich(Bereich.WEB);
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				// However the dialog closes, the running search stops.
				if (MainActivity.this.suche != null) {
					MainActivity.this.suche.stop();
				}
			}
		});
		dialog.show();
	}

	private String getTrefferText(Object o) {
		// Online headers name the group, entries are indented under it with title and text on two
		// lines.
		if (o instanceof SearchResultOnline) {
			SearchResultOnline r = (SearchResultOnline)o;
			if (r == SearchResultOnline.NO_RESULT) {
				return "Online: keine Treffer";
			} else if (r == SearchResultOnline.NO_RESULT_IN_GROUP) {
				return "   keine Treffer";
			} else if (r.getType() == SearchResultOnline.Type.Header) {
				return "Online: " + r.getGruppe().getNamePlural();
			} else if (r.getType() == SearchResultOnline.Type.Entry) {
				return "   " + r.getTreffer().getTitel() + "\n   " + r.getTreffer().getText();
			}
			return r.getMessage();
		} else if (o instanceof SearchResultDevice) {
			SearchResultDevice r = (SearchResultDevice)o;
			if (r == SearchResultDevice.NO_RESULT) {
				return "Auf dem Gerät: keine Treffer";
			}
			// The text comes from the notes part first, then the content part, then the comments
			// part; the place is "Notiz" for notes, otherwise the first page. Example: a content
			// hit on page 3 reads "Seite 3: " plus its surrounding text, after the Sitzung and
			// part line.
			SearchResultDevicePart teil = (r.getNotesPart() != null) ? r.getNotesPart() : (r.getContentPart() != null) ? r.getContentPart() : r.getCommentsPart();
			String ort = (r.getNotesPart() != null) ? "Notiz" : "Seite " + r.getFirstPageNumber();
			SearchInput input = r.getInput();
			String kontext = "";
			if (input != null) {
				kontext = ((input.getSitzung() != null) ? input.getSitzung().getMainListTitle() + " - " : "") + input.getPartDescr() + "\n";
			}
			return kontext + ort + ": " + ((teil != null) ? teil.getAmbientString() : "");
		}
		return String.valueOf(o);
	}

	/**
	 * Opens a device hit: a note in the notes dialog, a comment at its annotation, any other hit at
	 * its page with the hit highlighted.
	 */
	private void openSearchResult(SearchResultDevice r, boolean imDokument) {
		PersistanceManager pm = PersistanceManager.getInstance();
		SitzungenFragment s = this.getSitzungenFragment();
		SearchInput input = r.getInput();
		// Without fragment views the hit cannot be shown.
		if (s == null) {
			return;
		}
		// A note hit opens its Sitzung or TOP and then the notes dialog at that note.
		if (r.getNotesPart() != null) {
			pm.setCurrentSitzung(input.getSitzung());
			if (input.getTop() != null) {
				pm.setCurrentTop(input.getTop());
				s.showTopPart();
			} else {
				s.showSitzung();
			}
			this.showNotizen(pm.getNotiz(pm.getCurrentMandant(), r.getNotesPart().getId()));
			return;
		}
		// From a full search the hit's document is opened first; executePendingTransactions
		// creates its pane before the page is requested.
		if (!imDokument) {
			pm.setCurrentSitzung(input.getSitzung());
			pm.setCurrentPart(input.getTop(), input.getPart());
			s.showDocument(true);
			this.getFragmentManager().executePendingTransactions();
		}
		SearchResultDevicePart kommentar = r.getCommentsPart();
		// A hit only in a comment with a known annotation index jumps to that annotation; every
		// other hit opens its first page with the hits highlighted.
		if ((r.getContentPart() == null) && (kommentar != null) && (kommentar.getAnnotIndex() >= 0)) {
			s.showAnnotation(kommentar.getPageNumber(), kommentar.getAnnotIndex());
		} else {
			s.showDocumentPage(r.getFirstPageNumber(), r);
		}
	}

	private void clearDocumentHighlights() {
		if (this.getSitzungenFragment() != null) {
			this.getSitzungenFragment().clearDocumentHighlights();
		}
	}

	/* ======================================================================================
	 * Gerät, Verbindung, Berechtigungen, externe Anzeige
	 * ====================================================================================== */

	public boolean isLandscape() {
		return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** Long side divided by short side of the display. */
	public float getAspectRatio() {
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// Example: 1080 × 1920 gives 1920 / 1080 ≈ 1.78; Math.max(1, …) avoids dividing by zero.
		return (float)Math.max(dm.widthPixels, dm.heightPixels) / Math.max(1, Math.min(dm.widthPixels, dm.heightPixels));
	}

	public int getScreenSize() {
		// Keeps only the size bits of screenLayout, which getScreenSizeAsString maps to a name.
		return this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public String getScreenSizeAsString() {
		switch (this.getScreenSize()) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL: return "small";
		case Configuration.SCREENLAYOUT_SIZE_NORMAL: return "normal";
		case Configuration.SCREENLAYOUT_SIZE_LARGE: return "large";
		case Configuration.SCREENLAYOUT_SIZE_XLARGE: return "xlarge";
		default: return "undefined";
		}
	}

	public boolean isConnected() {
		return this.app.isConnected();
	}

	/** Like isConnected, but tells the user when there is no connection. */
	public boolean hasInetConnection() {
		// Shows a short toast and returns false without a connection.
		if (!this.app.isConnected()) {
			Toast.makeText(this, "Keine Internetverbindung", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public int getPermissionRequestID() {
		// Wraps within 16 bits, the range FragmentActivity accepts for permission request codes;
		// after 65535 the next id is 0.
		this.permissionRequestId = (this.permissionRequestId + 1) & 0xFFFF;
		return this.permissionRequestId;
	}

	/**
	 * Calls the listener at once when the permission is held; otherwise it is stored under
	 * requestId, and the system prompt runs either after the rationale dialog or directly.
	 */
	public void checkAndRequestPermission(final OnRequestPermissionsResultListener listener, final int requestId, final String permission, String rationale) {
		// From API 29 the DownloadManager writes to the public Downloads folder without this permission,
		// and the permission can no longer be granted.
		if ((ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
				|| ((Build.VERSION.SDK_INT >= 29) && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))) {
			listener.onPermissionRequestResult(requestId, true);
			return;
		}
		// Stored before the request, so onRequestPermissionsResult finds it under the same id.
		this.permissionListener.put(requestId, listener);
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
			new AlertDialog.Builder(this).setTitle("Berechtigung").setMessage(rationale)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(MainActivity.this, new String[] { permission }, requestId);
					}
				}).show();
		} else {
			ActivityCompat.requestPermissions(this, new String[] { permission }, requestId);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		OnRequestPermissionsResultListener listener = this.permissionListener.get(requestCode);
		if (listener != null) {
			this.permissionListener.remove(requestCode);
			// Only the first result counts; an empty result, as when the prompt was interrupted,
			// counts as denied.
			listener.onPermissionRequestResult(requestCode, (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
		}
	}

	/** Opens a link (e.g. the conference link) in another app; the description titles the chooser. */
	public void openExternalURL(String description, String url) {
		// A chooser appears every time, titled with the description.
		this.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), description));
	}

	/**
	 * Opens a PDF from a file path in the PDF viewer in external mode with the given title.
	 */
	public void showPdf(String title, String filePath) {
		this.startActivity(new Intent(this, PdfViewerActivity.class)
				.putExtra(PdfViewerActivity.EXTRA_TYPE, PdfViewerActivity.TYPE_EXTERNAL)
				.putExtra(PdfViewerActivity.EXTRA_TITLE, title)
				.putExtra(PdfViewerActivity.EXTRA_FILEPATH, filePath));
	}

	/** Opens a downloaded file of the document collection: a PDF in the PDF viewer, other files in another app. */
	public void showDokSammlungDokument(DokSammlungDokument dokument, String name) {
		PersistanceManager pm = PersistanceManager.getInstance();
		File datei = pm.getCollectionFile(dokument.getMandant(), dokument.getChecksum());
		// The extension of the display name decides, case-insensitively; "Bericht.PDF" opens in
		// the PDF viewer.
		String endung = FileUtils.getExtension(name).toLowerCase();
		if (endung.equals("pdf")) {
			this.showPdf(name, datei.getPath());
			return;
		}
		try {
			// Other files are copied to a shared file under their name and offered through the
			// FileProvider URI with read permission; the MIME type comes from the extension. Any
			// failure is logged and reported with a toast.
			File kopie = pm.getSharedFile(name);
			FileOutputStream aus = new FileOutputStream(kopie);
			aus.write(pm.readBytesFromFile(datei));
			aus.close();
			Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(this, "de.lanrito.android.fileprovider", kopie),
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(endung)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			this.startActivity(Intent.createChooser(intent, name));
		} catch (Exception e) {
			Logger.log(this.getClass().getName(), "FEHLER", e);
			Toast.makeText(this, "Die Datei kann nicht geöffnet werden.", Toast.LENGTH_LONG).show();
		}
	}

}
