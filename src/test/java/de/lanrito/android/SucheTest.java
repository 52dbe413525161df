/*
 * Exercises the search dialog of MainActivity on a prepared account, both across all documents
 * with online hits and inside one open PDF. bereiteVor loads every document and stores one XFDF
 * comment and one local note, so content, comment and note hits all exist. suche drives the dialog
 * and returns each hit row as text; klicke opens a hit from that same list and zurueck returns.
 * The field m is set by bereiteVor and read by suche, and liste holds the rows of the latest suche
 * that klicke indexes into, so the calls must come in that order.
 */
package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import de.lanrito.android.business.Dokument;
import de.lanrito.android.business.IDokument;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Notiz;
import de.lanrito.android.business.Sitzung;
import de.lanrito.android.business.utils.AbstractSearch;
import de.lanrito.android.business.utils.SearchFactory;
import de.lanrito.android.business.utils.SearchResultOnline;
import de.lanrito.android.gui.LanritoPDFViewCtrl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import pdftron.PDF.Tools.DialogAnnotNote;

/** J19 and J20: search on the device and online, and in the open document. */
public class SucheTest extends AppTest {

	/**
	 * Account set up in bereiteVor; suche takes the search object of this Mandant from
	 * SearchFactory.
	 */
	private Mandant m;
	/**
	 * Result list of the most recent suche; klicke clicks by position, so its hit list must come
	 * from the same suche call.
	 */
	private ListView liste;

	/** Sets up emuster, loads the documents, stores a comment on 5022 (XFDF) and a local note on Sitzung 101. */
	private MainActivity bereiteVor() {
		MainActivity a = this.richteEin("emuster", "Rathaus-2025");
		this.m = this.pm().getMandanten().get(0);
		this.app().reloadCurrentSiList();
		// The condition is false while any document of any Sitzung lacks HAS_CONTENT, and true
		// only once all have content and the app has stopped loading.
		this.warte("Dokumente geladen", () -> {
			for (Sitzung s : this.pm().getSitzungen(this.m)) {
				for (Dokument d : s.getAlleDokumente()) {
					if (d.getContentStatus() != IDokument.ContentStatus.HAS_CONTENT) {
						return false;
					}
				}
			}
			return !this.app().isLoading();
		});
		Dokument vorlage = this.pm().getDokument(this.m, 5022);
		// The square sits at page="1", which shows as the second page: the tests later find it as
		// "Seite 2: Bebauungsplan: Stellungnahme" and the viewer lands on page 2.
		assertTrue(this.pm().saveAnnotsContent(vorlage, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><annots>"
				+ "<square page=\"1\" rect=\"100,300,200,350\"><contents>Bebauungsplan: Stellungnahme abwarten</contents><popup rect=\"200,300,300,400\"/></square></annots></xfdf>"));
		vorlage.setAnnotsExist(true);
		this.pm().saveDokument(vorlage);
		this.pm().setCurrentSitzung(this.pm().getSitzung(this.m, 101));
		Notiz notiz = this.pm().createNote(this.pm().getCurrentNoteContext());
		notiz.setBetreff("Kämmerei");
		notiz.setText("Stellungnahme vorab anfordern");
		assertTrue(this.pm().saveCurrentPartNote(notiz));
		// The current Sitzung is set only to give the note its context, and is cleared again so no
		// meeting stays selected for the tests.
		this.pm().setCurrentSitzung(null);
		return a;
	}

	/** Opens the search dialog with the head button, searches the term and waits for all hits. */
	private List<String> suche(String begriff, boolean imDokument, String... schalter) {
		this.main.get().findViewById(R.id.main_btn_suchen).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's fields and option switches are looked up by their text inside its custom
		// view.
		View v = this.dialog().findViewById(android.R.id.custom);
		feld(v, "Suchbegriff").setText(begriff);
		for (String option : schalter) {
			text(v, option).performClick();
		}
		text(v, "Suchen").performClick();
		this.liste = finde(v, ListView.class);
		AbstractSearch s = imDokument ? SearchFactory.getDocSearch(this.m) : SearchFactory.getFullSearch(this.m);
		// The document search is finished once it is done and no longer searching; the full search
		// also waits until at least one online row is in the list.
		this.warte("Suche fertig", () -> s.isDone() && !s.isSearching() && (imDokument || online(this.liste)));
		List<String> treffer = new ArrayList<String>();
		for (int i = 0; i < this.liste.getAdapter().getCount(); i++) {
			// Each row is built with a fresh view and cast to TextView, so every row must render
			// as a TextView.
			treffer.add(((TextView)this.liste.getAdapter().getView(i, null, this.liste)).getText().toString());
		}
		return treffer;
	}

	private static boolean online(ListView l) {
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (l.getAdapter().getItem(i) instanceof SearchResultOnline) {
				return true;
			}
		}
		return false;
	}

	/** Clicks the first hit whose text starts with the given one. */
	private void klicke(List<String> treffer, String anfang) {
		for (int i = 0; i < treffer.size(); i++) {
			if (treffer.get(i).startsWith(anfang)) {
				// Position i matches the index in treffer because both come from the same adapter;
				// if no hit matches, the AssertionError lists all rows.
				this.liste.performItemClick(null, i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("kein Treffer " + anfang + " in " + treffer);
	}

	private void zurueck() {
		this.main.get().findViewById(R.id.main_btn_zurueck).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private LanritoPDFViewCtrl viewer() {
		return finde(this.main.get().getWindow().getDecorView(), LanritoPDFViewCtrl.class);
	}

	@Test
	public void sucheFindetInhaltKommentarNotizUndOnlineUndOeffnetTreffer() throws Exception {
		MainActivity a = this.bereiteVor();
		List<String> treffer = this.suche("Stellungnahme", false);
		this.klicke(treffer, "12. Sitzung des Hauptausschusses - Ordentliche Sitzung - Einladung\nSeite 2: ");
		assertEquals(2, this.viewer().getCurrentPage());
		this.zurueck();
		treffer = this.suche("Stellungnahme", false);
		this.klicke(treffer, "7. Sitzung des Bauausschusses - Sitzung mit Ortsbesichtigung - TOP Ö 1\nSeite 2: Bebauungsplan: Stellungnahme");
		assertEquals(2, this.viewer().getCurrentPage());
		assertEquals("Bebauungsplan: Stellungnahme abwarten", ((DialogAnnotNote)this.dialog()).getNote());
		this.dialog().dismiss();
		this.zurueck();
		treffer = this.suche("Stellungnahme", false);
		this.klicke(treffer, "12. Sitzung des Hauptausschusses - Ordentliche Sitzung - Ordentliche Sitzung\nNotiz: ");
		this.laufe(400);
		assertEquals("Stellungnahme vorab anfordern", this.pm().getCurrentNotiz().getText());
		a.getNotesDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		treffer = this.suche("Stellungnahme", false);
		// Rows beginning with three spaces are online hits; opening one loads the server page of
		// Sitzung 101 in the WebView, with mtyp=2 appended to the hit's link.
		this.klicke(treffer, "   Haushaltssatzung 2026: Stellungnahme der Kämmerei");
		this.laufe(400);
		WebView web = finde(a.getWindow().getDecorView(), WebView.class);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://" + this.serverAdresse()) && url.endsWith("/to010?SILFDNR=101&mtyp=2"));
		assertTrue(seite(url).contains("<h1>" + this.pm().getSitzung(this.m, 101).getName() + "</h1>"));
	}

	@Test
	public void sucheImDokumentHebtTrefferHervor() {
		MainActivity a = this.bereiteVor();
		Sitzung s = this.pm().getSitzung(this.m, 102);
		this.pm().setCurrentSitzung(s);
		this.pm().setCurrentPart(s.getTops().get(0), this.pm().getDokument(this.m, 5022));
		a.showDocument(true);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> treffer = this.suche("Bebauungsplan", true);
		// Three hits in document 5022: content on page 1 first, and the stored comment on page 2
		// last.
		assertEquals(3, treffer.size());
		assertTrue(treffer.get(0), treffer.get(0).startsWith("Seite 1: "));
		assertTrue(treffer.get(2), treffer.get(2).startsWith("Seite 2: Bebauungsplan: Stellungnahme"));
		this.klicke(treffer, "Seite 2: ");
		LanritoPDFViewCtrl v = this.viewer();
		assertEquals(2, v.getCurrentPage());
		assertTrue(v.hasSelectionOnPage(2));
	}

	/** Whole words (preset), case and exact phrase, on the device; online the phrase is refused. */
	@Test
	public void suchoptionenGanzeWoerterSchreibweiseUndZeichenfolge() {
		this.bereiteVor();
		// keine is the single device row shown when nothing is found on the device.
		String keine = "[Auf dem Gerät: keine Treffer]", einladung = "[12. Sitzung des Hauptausschusses - Ordentliche Sitzung - Einladung]";
		assertEquals(keine, geraet(this.suche("reinigung", false)).toString());
		// Whole words is preset, so clicking the switch turns it off; only then does "reinigung"
		// match inside a longer word in the invitation.
		assertEquals(einladung, geraet(this.suche("reinigung", false, "Ganze Wörter")).toString());
		assertEquals(keine, geraet(this.suche("stellungnahme", false, "Groß-/Kleinschreibung beachten")).toString());
		List<String> treffer = this.suche("Stellungnahme der Kämmerei", false, "Genaue Zeichenfolge");
		assertEquals(einladung, geraet(treffer).toString());
		// With the exact phrase the device still finds the invitation, while the online part is
		// replaced by the notice row.
		assertTrue(treffer.contains("Die Suche nach einer genauen Zeichenfolge ist nur auf dem Gerät möglich."));
		assertEquals(4, geraet(this.suche("Stellungnahme Kämmerei", false)).size());
	}

	/** The first lines of the device hits. */
	private static List<String> geraet(List<String> treffer) {
		List<String> g = new ArrayList<String>();
		for (String t : treffer) {
			// Online header rows, online hits (three leading spaces) and the notice are dropped;
			// of "… - Einladung\nSeite 2: …" only the title line before the first line break is
			// kept.
			if (!t.startsWith("Online") && !t.startsWith("   ") && !t.startsWith("Die Suche")) {
				g.add(t.split("\n")[0]);
			}
		}
		return g;
	}
}
