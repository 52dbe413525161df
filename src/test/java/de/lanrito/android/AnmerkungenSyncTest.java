package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import de.lanrito.android.business.Dokument;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Notiz;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;

/** J14: annotations downloaded, uploaded, carried to a new document version and deleted on the server. */
public class AnmerkungenSyncTest extends AppTest {

	/**
	 * Minimal XFDF with one square; page counts from 0, so 2 is the third page.
	 */
	static String xfdf(String name, int seite) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><annots><square page=\"" + seite
				+ "\" rect=\"10,10,100,100\" name=\"" + name + "\"/></annots></xfdf>";
	}

	/** The refresh button of the meeting list. */
	protected void aktualisiere() {
		this.main.get().findViewById(R.id.sitzungen_button_refresh).performClick();
		// Waits first, so the check below cannot pass before loading has begun.
		this.laufe(1000);
		this.warte("geladen", () -> !this.app().isLoading());
	}

	protected void oeffneEinstellungen() {
		EinstellungenTest.oeffneEinstellungen(this.main.get(), 1);
	}

	protected void tippe(int id) {
		EinstellungenTest.tippe(this.main.get(), id);
	}

	/** Waits for an alert whose message contains the text. */
	protected AlertDialog warteAufMeldung(String text) {
		// The message is checked for null before toString, since an alert may have none.
		this.warte(text, () -> this.dialog().isShowing() && (shadowOf((AlertDialog)this.dialog()).getMessage() != null)
				&& shadowOf((AlertDialog)this.dialog()).getMessage().toString().contains(text));
		return (AlertDialog)this.dialog();
	}

	/** Annotations changed on the device, as DocumentFragment leaves them after saving. */
	protected void kommentiere(Dokument d, String xfdf, int seiten) throws Exception {
		// The annotation file is written first, then the flags are stored with the document.
		Files.writeString(this.pm().getAnnotFile(d).toPath(), xfdf);
		d.setAnnotsExist(true);
		d.setAnnotsChanged(true);
		d.setPageCount(seiten);
		this.pm().saveDokument(d);
	}

	/** A new version of the PDF, changed a second after the one before (the server compares its timestamps in seconds). */
	static void pdf(File f, int seiten) throws Exception {
		long vorher = f.lastModified();
		try (PDDocument d = new PDDocument()) {
			for (int i = 0; i < seiten; i++) {
				d.addPage(new PDPage());
			}
			d.save(f);
		}
		// Example: old file at 10:00:00.500 and the clock earlier still gives 10:00:01.500; never
		// less than a second after.
		f.setLastModified(Math.max(vorher, System.currentTimeMillis()) + 1000);
	}

	@Test
	public void anmerkungenWerdenGeladenHochgeladenUebernommenUndGeloescht() throws Exception {
		File stamm = new File(this.daten, "stammdaten.xml");
		// Changes only this test's copy of the sample data, not stubs/server/data.
		Files.writeString(stamm.toPath(), Files.readString(stamm.toPath()).replace("apiLevel=\"5\"", "apiLevel=\"7\""));
		File pdf = new File(this.daten, "dokumente/einladung_101.pdf");
		// Three pages, so the page index 2 used below exists.
		pdf(pdf, 3);
		// The server's annotation file for document 5011, which the refresh must download.
		File server = new File(this.daten, "annotationen/5011_1.xfdf");
		server.getParentFile().mkdirs();
		Files.writeString(server.toPath(), xfdf("vom_server", 2));
		this.richteEin("emuster", "Rathaus-2025");
		Mandant m = this.pm().getMandanten().get(0);
		this.aktualisiere();
		Dokument d = this.pm().getDokument(m, 5011);
		assertTrue("vom Server geladen", d.annotsExist() && Files.readString(this.pm().getAnnotFile(d).toPath()).contains("vom_server"));

		this.kommentiere(d, xfdf("vom_geraet", 2), 3);
		this.aktualisiere();
		// The refresh uploads the changed annotations and clears the changed flag.
		assertFalse(d.annotsChanged());
		assertTrue("hochgeladen", Files.readString(server.toPath()).contains("vom_geraet"));

		// a new version with one page: the sync check carries the annotation of page 3 onto page 1,
		// and it uploads a note kept on the device once
		pdf(pdf, 1);
		this.pm().setCurrentSitzung(this.pm().getSitzung(m, 101));
		Notiz n = this.pm().createNote(this.pm().getCurrentNoteContext());
		n.setBetreff("Anfahrt");
		n.setText("Parkplätze am Rathaus");
		this.pm().saveCurrentPartNote(n);
		this.oeffneEinstellungen();
		this.tippe(R.id.settings_mandant_sync_check_frame);
		this.klicke(this.warteAufMeldung("neue Version"), DialogInterface.BUTTON_NEGATIVE);
		this.klicke(this.warteAufMeldung("1 Notiz ist nur lokal verfügbar."), DialogInterface.BUTTON_NEGATIVE);
		this.warteAufMeldung("Die Prüfung wurde abgeschlossen. Alle");
		assertFalse(d.annotsOutdated());
		assertEquals(1, d.getPageCount());
		assertTrue(Files.readString(this.pm().getAnnotFile(d).toPath()).contains("vom_geraet\" page=\"0\""));
		assertTrue(Files.readString(server.toPath()).contains("vom_geraet\" page=\"0\""));
		assertTrue(n.isOnlineNotiz());
		// Counts occurrences: one "Anfahrt" splits the file into two parts, so the note was stored
		// once.
		assertEquals(1, Files.readString(this.daten.toPath().resolve("notizen.xml")).split("Anfahrt").length - 1);

		// sync off deletes on the server, on marks the device's annotations for upload
		this.tippe(R.id.settings_mandant_annots_sync_frame);
		// Confirms the question asked before the sync is switched off.
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		this.warte("auf dem Server gelöscht", () -> !server.exists());
		assertFalse(m.doAnnotSync());
		this.tippe(R.id.settings_mandant_annots_sync_frame);
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		// Switching back on only marks the annotations; uploadAllAnnots sends them.
		assertTrue(m.doAnnotSync() && d.annotsChanged());
		this.app().uploadAllAnnots();
		this.warte("wieder hochgeladen", () -> server.exists());

		this.tippe(R.id.settings_mandant_annots_delete_frame);
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		this.warte("überall gelöscht", () -> !server.exists() && !this.pm().getAnnotFile(d).exists());
		assertFalse(d.annotsExist());
	}

	@Test
	public void nurDieFehlercodesEinsUndDreiSchaltenDieSynchronisierungAb() throws Exception {
		this.richteEin("emuster", "Rathaus-2025");
		Mandant m = this.pm().getMandanten().get(0);
		this.aktualisiere();
		Dokument d = this.pm().getDokument(m, 5011);
		// Page 0 fits the one-page document.
		this.kommentiere(d, xfdf("neu", 0), 1);
		// the server's version changed meanwhile: annotErr=6, the annotations stay marked for upload
		pdf(new File(this.daten, "dokumente/einladung_101.pdf"), 2);
		this.app().uploadAnnots(d);
		this.laufe(1000);
		this.warte("abgelehnt", () -> !this.app().isLoading());
		// Error 6 leaves the sync on and the annotations still marked for upload.
		assertTrue(m.canAnnotSync() && d.annotsChanged());
		// The refused upload leaves no file on the server.
		assertFalse(new File(this.daten, "annotationen/5011_1.xfdf").exists());

		// annotations refused for the account: annotErr=1 switches the sync off, the settings hide it
		File konten = new File(this.daten, "konten.xml");
		Files.writeString(konten.toPath(), Files.readString(konten.toPath()).replace("kennung=\"emuster\"", "kennung=\"emuster\" kommentare=\"0\""));
		// Moves the modification time 5 s ahead so it differs from the earlier one even at second
		// resolution.
		konten.setLastModified(System.currentTimeMillis() + 5000);
		Dokument d2 = this.pm().getDokument(m, 5021);
		this.kommentiere(d2, xfdf("neu", 0), 1);
		this.app().uploadAnnots(d2);
		this.laufe(1000);
		this.warte("abgeschaltet", () -> !m.canAnnotSync());
		this.oeffneEinstellungen();
		// With the sync switched off, the settings hide its switch.
		assertEquals(View.GONE, this.main.get().findViewById(R.id.settings_mandant_annots_sync_frame).getVisibility());
	}
}
