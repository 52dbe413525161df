package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import de.lanrito.android.business.Sitzung;
import de.lanrito.android.gui.LanritoPDFViewCtrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** J12 reading a document, J13 annotating it, J15 sending and printing it. */
public class DokumentTest extends AppTest {

	/** FileProvider keeps the folders of the app it served first (a static field): each test's app gets its own. */
	@Before
	public void vergissFileProvider() throws ReflectiveOperationException {
		// sCache is a private field of the library. Reflection throws NoSuchFieldException if it
		// is missing.
		Field ablage = FileProvider.class.getDeclaredField("sCache");
		ablage.setAccessible(true);
		((Map<?, ?>)ablage.get(null)).clear();
	}

	/** Scrolls the list to the first entry whose text starts with the given one and taps its row. */
	private void tippe(AdapterView<?> liste, String text) {
		for (int pos = 0; pos < liste.getCount(); pos++) {
			Object o = liste.getItemAtPosition(pos);
			// Sitzung rows match by name, all other items by toString(). Matching is by prefix, so
			// the first of several similar entries wins.
			if (String.valueOf(o instanceof Sitzung ? ((Sitzung)o).getName() : o).startsWith(text)) {
				this.tippe(liste, pos);
				return;
			}
		}
		throw new AssertionError("kein Eintrag " + text);
	}

	private void tippe(AdapterView<?> liste, int pos) {
		// Selecting first scrolls the row into view. Time then runs so the scroll settles before
		// the click.
		liste.setSelection(pos);
		this.laufe(400);
		// Only visible rows have child views, so the child index is the position minus the first
		// visible position.
		liste.performItemClick(liste.getChildAt(pos - liste.getFirstVisiblePosition()), pos, liste.getItemIdAtPosition(pos));
		this.laufe(400);
	}

	private void tippe(int id) {
		this.main.get().findViewById(id).performClick();
		this.laufe(400);
	}

	private boolean sichtbar(int id) {
		return this.main.get().findViewById(id).isShown();
	}

	/** A finger drawn over the view from the first point through the others; one point is a tap. */
	private void ziehe(View v, float... punkte) {
		long t = SystemClock.uptimeMillis();
		// Values come as x,y pairs, and an odd count throws. Events are stamped 10 ms per value
		// index: three points give DOWN at t, MOVE at t+20 and t+40, and UP at t+60.
		for (int i = 0; i < punkte.length; i += 2) {
			int aktion = (i == 0) ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, aktion, punkte[i], punkte[i + 1], 0));
		}
		// UP repeats the last point, so a single pair gives DOWN and UP at the same spot, which is
		// a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + punkte.length * 10, MotionEvent.ACTION_UP, punkte[punkte.length - 2], punkte[punkte.length - 1], 0));
		this.laufe(200);
	}

	private View rechts() {
		return this.main.get().findViewById(R.id.main_container_right);
	}

	private PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Opens a popup of the head and taps one of its rows. */
	private void waehle(int knopf, String eintrag) {
		this.tippe(knopf);
		this.tippe(this.popup().getContentView(), eintrag);
		this.laufe(200);
	}

	/** The message of the latest dialog while it shows. */
	private String meldung() {
		Dialog d = this.dialog();
		// Returns null once the dialog is dismissed, so a test can assert that no message
		// appeared.
		return d.isShowing() ? ((TextView)d.findViewById(android.R.id.message)).getText().toString() : null;
	}

	private void gibEin(String text) {
		Dialog d = this.dialog();
		// The first EditText in the dialog receives the text before the positive button confirms
		// it.
		finde(d.getWindow().getDecorView(), EditText.class).setText(text);
		this.klicke(d, DialogInterface.BUTTON_POSITIVE);
	}

	/** The page grid renders its thumbnails as a serial AsyncTask; a later one runs once it is done. */
	private void warteAufVorschaubilder() {
		AtomicBoolean fertig = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> fertig.set(true));
		this.warte("Vorschaubilder", fertig::get);
	}

	/** A new user opens the invitation of the next Hauptausschuss meeting; the head's reload fetches its documents. */
	private LanritoPDFViewCtrl oeffneEinladung() {
		MainActivity ma = this.richteEin("emuster", "Rathaus-2025");
		this.tippe(finde(this.rechts(), ListView.class), "12. Sitzung des Hauptausschusses");
		ma.getReloadButton().performClick();
		// Both conditions must hold: the first document has a link and no loading is still
		// running.
		this.warte("Dokumente geladen", () -> this.pm().getCurrentSitzung().getAlleDokumente().get(0).hasLink() && !this.app().isLoading());
		this.tippe(finde(this.rechts(), ListView.class), "Einladung");
		return finde(this.rechts(), LanritoPDFViewCtrl.class);
	}

	@Test
	public void seitenRasterUndInhaltsverzeichnis() {
		LanritoPDFViewCtrl v = this.oeffneEinladung();
		assertEquals("Einladung", ((TextView)this.main.get().findViewById(R.id.main_titel_text)).getText().toString());
		assertEquals(1, v.getCurrentPage());
		// Swiping right to left across the page turns to page 2.
		this.ziehe(v, 300, 200, 150, 200, 20, 200);
		assertEquals(2, v.getCurrentPage());
		// Seitenraster: ein Tipp auf ein Vorschaubild zeigt die Seite
		this.tippe(R.id.main_btn_seiten);
		assertEquals(MainActivity.DisplayState.GRID, MainActivity.getDisplayState());
		GridView raster = finde(this.rechts(), GridView.class);
		assertEquals(2, raster.getCount());
		this.warteAufVorschaubilder();
		this.tippe(raster, 0);
		assertEquals(MainActivity.DisplayState.SIDOKUMENT, MainActivity.getDisplayState());
		// the grid again, its thumbnails kept: rendering ends at once
		this.tippe(R.id.main_btn_seiten);
		this.warteAufVorschaubilder();
		this.tippe(finde(this.rechts(), GridView.class), 0);
		v = finde(this.rechts(), LanritoPDFViewCtrl.class);
		assertEquals(1, v.getCurrentPage());
		// Inhaltsverzeichnis: in "Tagesordnung" hinein, zu einem Unterpunkt, zurück nach oben, zum Anfang
		this.tippe(R.id.main_btn_inhalt);
		View p = this.popup().getContentView();
		((View)text(p, "Tagesordnung").getParent().getParent()).findViewById(R.id.bookmark_next).performClick();
		this.laufe(200);
		assertNull(text(p, "Einladung"));
		this.tippe(p, "Öffentlicher Teil");
		assertEquals(2, v.getCurrentPage());
		this.tippe(p, "Tagesordnung");
		this.tippe(p, "Einladung");
		assertEquals(1, v.getCurrentPage());
	}

	@Test
	public void anmerkenMitJedemWerkzeugUndKommentarBearbeiten() throws Exception {
		LanritoPDFViewCtrl v = this.oeffneEinladung();
		// Turns to page 2, so every annotation below lands on that page.
		this.ziehe(v, 300, 200, 20, 200);
		// ein Tipp oben auf die Seite blendet die Werkzeuge aus und wieder ein
		this.ziehe(v, 150, 20);
		assertFalse(this.sichtbar(R.id.pdf_tools_menu));
		this.ziehe(v, 150, 20);
		assertTrue(this.sichtbar(R.id.pdf_tools_menu));
		// Freihand: zwei Striche, einer zurückgenommen und wiederholt, dann gespeichert
		this.tippe(R.id.pdf_tools_button_freehand);
		assertTrue(this.sichtbar(R.id.freehand_menu));
		this.ziehe(v, 50, 50, 80, 70, 120, 60);
		this.tippe(R.id.freehand_button_undo_e);
		// One stroke was drawn, so after one undo nothing is left to undo and the button hides.
		// Redo hides the same way once it is used.
		assertFalse(this.sichtbar(R.id.freehand_button_undo_e));
		this.tippe(R.id.freehand_button_redo_e);
		assertFalse(this.sichtbar(R.id.freehand_button_redo_e));
		this.ziehe(v, 60, 100, 90, 120);
		this.tippe(R.id.freehand_button_save);
		assertTrue(this.sichtbar(R.id.pdf_tools_menu));
		// Formen aus einer Fingerbewegung, Text und Notiz aus einem Tipp
		for (int knopf : new int[] { R.id.pdf_tools_button_rectangle, R.id.pdf_tools_button_circle, R.id.pdf_tools_button_line, R.id.pdf_tools_button_arrow }) {
			this.tippe(knopf);
			assertTrue(this.sichtbar(R.id.draw_menu));
			// Each shape tool closes its draw menu after one gesture, so the next tool starts
			// again from the tools bar.
			this.ziehe(v, 100, 150, 130, 170, 160, 200);
			assertFalse(this.sichtbar(R.id.draw_menu));
		}
		this.tippe(R.id.pdf_tools_button_freetext);
		this.ziehe(v, 100, 250);
		this.gibEin("Haushalt beachten");
		this.tippe(R.id.pdf_tools_button_sticky_note);
		this.ziehe(v, 200, 250);
		this.gibEin("Kosten prüfen");
		// Kommentarliste (vorher gespeichert): ein Tipp lässt die Anmerkung aufblinken
		this.tippe(R.id.main_btn_inhalt);
		View p = this.popup().getContentView();
		p.findViewById(R.id.bookmarks_tab_annots).performClick();
		this.warte("Kommentare", () -> text(p, "Kosten prüfen") != null);
		ListView liste = finde(p, ListView.class);
		// The two freehand strokes are saved as one ink annotation. So 1 ink + 4 shapes + text +
		// note = 7, and the page row makes 8.
		assertEquals("Seite 2 und sieben Anmerkungen", 8, liste.getCount());
		View zeile = (View)text(p, "Kosten prüfen").getParent().getParent();
		liste.performItemClick(zeile, liste.getPositionForView(zeile), 0);
		// The flash shows as one child view of the viewer.
		assertEquals(1, v.getChildCount());
		this.popup().dismiss();
		// das Hochladen der gespeicherten Anmerkungen lädt das Dokument neu, auf derselben Seite
		this.warte("hochgeladen", () -> !this.app().isLoading());
		assertEquals(2, v.getCurrentPage());
		// Kommentar über die Suche im Dokument bearbeiten
		this.tippe(R.id.main_btn_suchen);
		View suche = this.dialog().getWindow().getDecorView();
		feld(suche, "Suchbegriff").setText("Kosten");
		text(suche, "Suchen").performClick();
		this.warte("Treffer", () -> text(suche, "Seite 2: Kosten prüfen") != null);
		this.tippe(suche, "Seite 2: Kosten prüfen");
		this.gibEin("Kosten mit der Kämmerei klären");
		// die Sitzung ändert sich auf dem Server, eine halbe Stunde später gleicht die App ab
		new File(this.daten, "sitzungen/101.xml").setLastModified(System.currentTimeMillis() + 60000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		this.warte("abgeglichen", () -> !this.app().isLoading());
		// beim Verlassen des Dokuments als XFDF gespeichert, beim nächsten Öffnen wieder da
		this.tippe(R.id.main_btn_zurueck);
		String xfdf = new String(Files.readAllBytes(this.pm().getAnnotFile(this.pm().getDokument(this.pm().getCurrentMandant(), 5011)).toPath()), "UTF-8");
		for (String s : new String[] { "<ink ", "<square ", "<circle ", "<line ", "tail=\"OpenArrow\"", "<contents>Haushalt beachten</contents>", "<contents>Kosten mit der Kämmerei klären</contents>" }) {
			assertTrue(s, xfdf.contains(s));
		}
		// split leaves one more piece than there are separators, hence minus one: two strokes give
		// two gestures.
		assertEquals(2, xfdf.split("<gesture>").length - 1);
		this.tippe(finde(this.rechts(), ListView.class), "Einladung");
		this.tippe(R.id.main_btn_inhalt);
		View q = this.popup().getContentView();
		this.warte("Kommentare", () -> text(q, "Kosten mit der Kämmerei klären") != null);
	}

	/** Replaces a document of the server with a copy that may be read but not printed. */
	private void druckVerbot(String datei) throws Exception {
		File f = new File(this.daten, "dokumente/" + datei);
		ByteArrayOutputStream aus = new ByteArrayOutputStream();
		try (PDDocument d = Loader.loadPDF(f)) {
			AccessPermission rechte = new AccessPermission();
			rechte.setCanPrint(false);
			// The empty user password lets the PDF open without a prompt; the owner password
			// guards the permission flags.
			d.protect(new StandardProtectionPolicy("Eigentuemer", "", rechte));
			d.save(aus);
		}
		// Written only after the loaded document is closed, which is why the bytes were first
		// collected in memory.
		Files.write(f.toPath(), aus.toByteArray());
	}

	@Test
	public void sendenErlaubtDruckenVerbietetDasPdf() throws Exception {
		this.druckVerbot("einladung_101.pdf");
		this.oeffneEinladung();
		this.waehle(R.id.main_btn_mehr, "Senden");
		Intent senden = shadowOf(this.main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, senden.getAction());
		assertEquals("application/pdf", senden.getType());
		// The URI is built from the provider authority, the "shared" folder and the document title
		// plus ".pdf".
		assertEquals("content://de.lanrito.android.fileprovider/shared/Einladung.pdf", ((Uri)senden.getParcelableExtra(Intent.EXTRA_STREAM)).toString());
		try (PDDocument d = Loader.loadPDF(this.pm().getSharedFile("Einladung.pdf"))) {
			assertEquals(2, d.getNumberOfPages());
			// The shared copy keeps the original's print restriction.
			assertFalse(d.getCurrentAccessPermission().canPrint());
		}
		this.waehle(R.id.main_btn_mehr, "Drucken");
		assertEquals("Die Sicherheitseinstellungen des Dokuments erlauben nicht das Drucken.", this.meldung());
	}

	@Test
	public void mandantOhneDokumentversandSendetUndDrucktNurEigeneAnmerkungen() throws Exception {
		File stamm = new File(this.daten, "stammdaten.xml");
		// Switches off document sending in the server's master data before setup reads it.
		Files.write(stamm.toPath(), new String(Files.readAllBytes(stamm.toPath()), "UTF-8").replace("dokSenden=\"1\"", "dokSenden=\"0\"").getBytes("UTF-8"));
		this.oeffneEinladung();
		this.waehle(R.id.main_btn_mehr, "Senden");
		assertEquals("Das Senden von Dokumenten ist für diesen Mandanten nicht erlaubt.", this.meldung());
		this.dialog().dismiss();
		this.waehle(R.id.main_btn_mehr, "Drucken");
		assertEquals("Das Drucken von Dokumenten ist für diesen Mandanten nicht erlaubt.", this.meldung());
		this.dialog().dismiss();
		// Neither refusal started an activity.
		assertNull(shadowOf(this.main.get()).getNextStartedActivity());
		this.tippe(R.id.main_btn_zurueck);
		this.tippe(finde(this.rechts(), ListView.class), "Meine Anmerkungen");
		this.waehle(R.id.main_btn_mehr, "Senden");
		assertEquals(Intent.ACTION_SEND, shadowOf(this.main.get()).getNextStartedActivity().getAction());
		this.waehle(R.id.main_btn_mehr, "Drucken");
		assertNull(this.meldung());
		// The hand-over to Android's print service shows only as a log entry under the
		// PrintManager tag.
		assertFalse("an Androids Druckdienst übergeben", ShadowLog.getLogsForTag("PrintManager").isEmpty());
	}
}
