/*
 * Drives the notes dialog through its buttons and list rows and checks both the device's notes and
 * the server's notizen.xml. Each step goes through the helpers of NotizenBasis: `knopf` and
 * `klickeZeile` click, run the main looper and return the dialog's current decor view. The
 * returned view is reassigned to `d` because the dialog's content changes with every step.
 * Sending, reloading and loading attachments finish later, so each waits with `warte` on a
 * condition before the server file is read. The tests cover a TOP note's whole life, a forum
 * note's attachment, a note without a subject and a change the server refuses.
 */
package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pdftron.pdf.PDFViewCtrl;

import de.lanrito.android.business.Notiz;
import de.lanrito.android.business.NotizAnlage;
import de.lanrito.android.business.utils.DateUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J17: notes of a meeting, an agenda item and a Vorlage; attachments. */
public class NotizenTest extends NotizenBasis {

	@Test
	public void notizAnlegenSpeichernSendenAendernLoeschen() throws Exception {
		// Opened from the agenda item, so a sent note gets the TOP context checked further down.
		View d = this.knopf(this.oeffneNotizen(), R.id.note_list_new);
		schreibe(d, "Rücklage", "Wie hoch ist die Rücklage?");
		// Saving alone keeps the note on the device: it is not yet online.
		d = this.knopf(d, R.id.note_btn_save);
		Notiz n = this.notiz("Rücklage");
		assertFalse(n.isOnlineNotiz());
		// `zeile` builds the row through the list's adapter; ticking its checkbox marks the note
		// for the list's send button.
		this.knopf(zeile(d, "Rücklage"), R.id.notes_item_chkbx);
		d = this.knopf(d, R.id.note_list_send);
		// The wait needs both conditions: online but still uploading would let the server file be
		// read too early.
		this.warte("gesendet", () -> n.isOnlineNotiz() && !n.isUploading());
		// klfdnr 2012 is the value `oeffneSitzung` wrote into notizen.xml, so the note lands at
		// the same agenda item as the forum.
		assertTrue(this.serverNotizen().contains("klfdnr=\"2012\" kontext=\"TO\" lfdnr=\"" + n.getLfdnr() + "\""));
		this.knopf(this.main.get().getWindow().getDecorView(), R.id.main_btn_reload);
		// The wait ends once the note's changed date is no longer empty; the count of 1 then shows
		// the reload did not add a second copy.
		this.warte("aus der Notizliste neu geladen", () -> !DateUtils.isEmpty(n.getGeaendert()));
		assertEquals(1, this.pm().getCurrentNotes().stream().filter(x -> "Rücklage".equals(x.getBetreff())).count());

		d = this.knopf(this.klickeZeile(d, "Rücklage"), R.id.note_btn_edit);
		schreibe(d, "Rücklage", "Wie hoch ist die allgemeine Rücklage?");
		// From the edit view the send button stores and sends in one step.
		d = this.knopf(d, R.id.note_btn_send);
		this.warte("geändert", () -> "Wie hoch ist die allgemeine Rücklage?".equals(n.getText()));
		assertTrue(this.serverNotizen().contains("allgemeine Rücklage"));

		d = this.knopf(this.klickeZeile(d, "Rücklage"), R.id.note_btn_delete);
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		this.warte("gelöscht", () -> this.notiz("Rücklage") == null);
		// The server keeps the note with a deleted flag, while the device drops it from the
		// current notes.
		assertTrue(this.serverNotizen().contains("geloescht=\"1\""));
	}

	@Test
	public void anlageLadenZeigenEntfernen() throws Exception {
		View d = this.klickeZeile(this.oeffneNotizen(), "Rückfrage zur Haushaltssatzung");
		// The second click goes into the view the first one returned.
		d = this.klickeZeile(d, "Rückfrage zur Haushaltssatzung");
		// typed but not yet saved: the text stays while the attachment loads
		d = this.knopf(d, R.id.note_btn_edit);
		((EditText)d.findViewById(R.id.note_edit_text)).setText("Noch offen");
		d = this.klickeZeile(d, "Kostenübersicht.pdf");
		// The attachment has no content yet, so its row asks first; the positive button starts the
		// download.
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		NotizAnlage a = this.pm().getOnlineNotiz(this.m, 900).getSortedAnlagen().get(0);
		this.warte("geladen", () -> a.getContentStatus() == NotizAnlage.ContentStatus.HAS_CONTENT);
		// The text typed before the download must survive the dialog being shown again.
		assertEquals("Noch offen", ((EditText)this.notizDialog().findViewById(R.id.note_edit_text)).getText().toString());

		this.klickeZeile(this.notizDialog(), "Kostenübersicht.pdf");
		Intent intent = shadowOf(this.main.get()).getNextStartedActivity();
		// With content loaded, the row starts an activity; its intent is used to build the viewer
		// and check title and two pages.
		PdfViewerActivity v = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
		assertEquals("Kostenübersicht.pdf", ((TextView)v.findViewById(R.id.pdf_raw_title)).getText().toString());
		assertEquals(2, ((PDFViewCtrl)v.findViewById(R.id.pdf_raw_pdfviewctrl)).getDoc().getPageCount());

		this.knopf(zeile(this.notizDialog(), "Kostenübersicht.pdf"), R.id.attmnt_remove_file);
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(NotizAnlage.ContentStatus.NO_CONTENT, a.getContentStatus());
		// Removing resets the status and deletes the PDF file from the device.
		assertFalse(this.pm().getAttachmentPdfFile(this.m, a.getNotizId(), a.getNr()).exists());
	}

	/** A meeting note without a subject stays on the device; a Vorlage note whose change the server refuses becomes a draft. */
	@Test
	public void ohneBetreffBleibtLokalAbgelehnteAenderungWirdEntwurf() throws Exception {
		// The extra note is inserted before the closing tag, so it is part of the list the device
		// loads.
		this.aendereServer("notizen.xml", "</notizen>", "<notiz lfdnr=\"904\" rlfdnr=\"904\" plfdnr=\"0\" ersteller=\"1\" kontext=\"VO\" klfdnr=\"3001\""
				+ " angelegt=\"-2 10:00\" geaendert=\"-2 10:00\" timestamp=\"-2 10:00\"><betreff>Stellungnahme abwarten</betreff><text>Kämmerei</text></notiz></notizen>");
		// The notes button of the Sitzung itself, so notes made here get the SI context.
		View d = this.knopf(this.oeffneSitzung("12. Sitzung des Hauptausschusses"), R.id.main_btn_notizen);
		schreibe(this.knopf(d, R.id.note_list_new), "", "Ohne Betreff");
		d = this.knopf(d, R.id.note_btn_save);
		schreibe(this.knopf(d, R.id.note_list_new), "Anfahrt", "Parkplätze am Rathaus");
		d = this.knopf(d, R.id.note_btn_save);
		this.knopf(zeile(d, "(ohne Betreff)"), R.id.notes_item_chkbx);
		this.knopf(zeile(d, "Anfahrt"), R.id.notes_item_chkbx);
		this.knopf(d, R.id.note_list_send);
		// A checked note without a subject stops the send with a warning; the positive button
		// sends the rest.
		assertTrue(shadowOf((AlertDialog)this.dialog()).getMessage().toString().startsWith("Eine Notiz kann nicht synchronisiert werden, da sie ohne Betreff ist."));
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		this.warte("gesendet", () -> this.notiz("Anfahrt").isOnlineNotiz());
		assertTrue(this.serverNotizen().contains("klfdnr=\"101\" kontext=\"SI\" lfdnr=\"" + this.notiz("Anfahrt").getLfdnr() + "\""));
		// `notiz("")` finds the note because its subject is an empty string, though its row shows
		// "(ohne Betreff)".
		assertFalse(this.notiz("").isOnlineNotiz());
		// deleted on its own screen, the local note leaves the list too
		this.knopf(this.klickeZeile(d, "(ohne Betreff)"), R.id.note_btn_delete);
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		// `zeile` throws an AssertionError when no shown row starts with the text.
		assertThrows(AssertionError.class, () -> zeile(this.notizDialog(), "(ohne Betreff)"));

		this.knopf(d, R.id.notes_btn_back);
		this.klickeZeile(this.main.get().getWindow().getDecorView(), "Haushaltssatzung 2026: Stellungnahme");
		d = this.klickeZeile(this.main.get().getWindow().getDecorView(), "Notizen");
		d = this.knopf(this.klickeZeile(d, "Stellungnahme abwarten"), R.id.note_btn_edit);
		// The note is marked deleted on the server after the edit view is open, so the change sent
		// next is refused.
		this.aendereServer("notizen.xml", " lfdnr=\"904\"", " geloescht=\"1\" lfdnr=\"904\"");
		schreibe(d, "Stellungnahme abwarten", "Kämmerei fragen");
		this.knopf(d, R.id.note_btn_send);
		this.warte("abgelehnt", () -> "Fehler beim Synchronisieren der Notiz".equals(shadowOf(this.dialog()).getTitle()));
		assertTrue(shadowOf((AlertDialog)this.dialog()).getMessage().toString().contains("als Entwurf in einer neuen lokalen Notiz gespeichert"));
		// The online note keeps the server's text; the typed text must appear in a separate local
		// note.
		assertEquals("Kämmerei", this.pm().getOnlineNotiz(this.m, 904).getText());
		// With the current notes set to null, `getCurrentNotes` must still return a list holding
		// the draft.
		this.pm().setCurrentNotes(null);
		assertTrue(this.pm().getCurrentNotes().stream().anyMatch(n -> !n.isOnlineNotiz() && "Kämmerei fragen".equals(n.getText())));
	}
}
