/*
 * Drives the settings of MainActivity against the stub server. Each test first sets up an account
 * with richteEin, then opens the settings through the head bar's popup menu, taps a setting's
 * frame and answers the dialog that appears. The helpers wrap the pattern of clicking a view and
 * idling the main looper, so that the dialog or list change a click posts exists before the next
 * assertion reads dialog(). The first test checks that common settings reach LanritoApplication's
 * getters and take effect. The second works on two accounts on one server: it renames one, changes
 * the time span, standard and active flags, switches to the other account and deletes the first.
 */
package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Sitzung;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

/** J23: the settings, common and per account, are stored and acted on; switching the account. */
public class EinstellungenTest extends AppTest {

	/** Opens the settings through the head bar's menu and chooses an entry of their list (0: common settings). */
	static void oeffneEinstellungen(MainActivity a, int eintrag) {
		// The shadow gives the latest PopupMenu, and its listener is called directly with the item
		// whose id is 4, which runs what a tap on that item would.
		a.findViewById(R.id.main_btn_menue).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(4));
		shadowOf(Looper.getMainLooper()).idle();
		((ListView)a.findViewById(R.id.settings_left_items)).performItemClick(null, eintrag, eintrag);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Static so that other tests can pass their own MainActivity; the idle lets the dialog or
	 * screen change posted by the click appear before the caller looks for it.
	 */
	static void tippe(MainActivity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Same as the static form, on the MainActivity that starteMain built.
	 */
	private void tippe(int id) {
		tippe(this.main.get(), id);
	}

	private String titel() {
		// The cast requires the latest dialog to be an AlertDialog.
		return shadowOf((AlertDialog)this.dialog()).getTitle().toString();
	}

	/** Chooses an entry in the latest setting spinner dialog and confirms it. */
	private void waehle(String eintrag) {
		Spinner s = (Spinner)this.dialog().findViewById(R.id.setting_spinner);
		// Every position is compared, so with duplicate labels the last match is selected; with no
		// match the spinner keeps its current selection, and that value is confirmed.
		for (int i = 0; i < s.getCount(); i++) {
			if (eintrag.equals(s.getItemAtPosition(i).toString())) {
				s.setSelection(i);
			}
		}
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/** Position of the account selector's entry with this text, -1 if there is none. */
	private static int eintrag(Spinner auswahl, String text) {
		// Returns the first match, unlike waehle, which keeps scanning.
		for (int i = 0; i < auswahl.getCount(); i++) {
			if (text.equals(auswahl.getItemAtPosition(i).toString())) {
				return i;
			}
		}
		return -1;
	}

	private String text(int id) {
		// Reads only from the current MainActivity's views.
		return ((TextView)this.main.get().findViewById(id)).getText().toString();
	}

	@Test
	public void allgemeineEinstellungenWerdenGespeichertUndWirken() throws InterruptedException {
		// The reload interval is held in minutes ("10 Minuten" gives 10), while the logoff timeout
		// below is held in milliseconds ("20 Minuten" gives 20 * 60000 = 1200000).
		this.richteEin("emuster", "Rathaus-2025");
		Mandant m = this.pm().getMandanten().get(0);
		oeffneEinstellungen(this.main.get(), 0);
		this.tippe(R.id.settings_common_reload_interval_frame);
		this.waehle("10 Minuten");
		assertEquals(10, this.app().getReloadInterval());
		// the reload that the new interval starts ends first; the server's list timestamp counts in seconds of real time
		this.laufe(1000);
		this.warte("sofort neu geladen", () -> !this.app().isLoading());
		// idleFor advances only Robolectric's clock, so the ten simulated minutes below take no
		// real time; this real sleep is what keeps the next server timestamp from equalling the
		// current one.
		Thread.sleep(1000);
		// The wait compares against the same Mandant object, so the loader must update its
		// timestamp in place for the condition to turn true.
		Date vorher = m.getSitzungTimestamp();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		this.warte("nach 10 Minuten neu geladen", () -> !vorher.equals(m.getSitzungTimestamp()));

		this.tippe(R.id.settings_common_memory_limit_frame);
		this.waehle("50 MB");
		assertEquals(50, this.app().getMemoryLimit());
		// The label shows the chosen limit followed by the space in use, so only its start is
		// fixed.
		assertTrue(this.text(R.id.settings_common_memory_limit).startsWith("50 MB - belegt "));
		this.tippe(R.id.settings_common_logoff_timeout_frame);
		this.waehle("20 Minuten");
		assertEquals(20 * 60000, this.app().getLogoffTimeout());
		this.tippe(R.id.settings_common_annotations_state_frame);
		this.waehle("ausblenden");
		this.tippe(R.id.settings_common_annotations_position_frame);
		this.waehle("links");
		// Choosing "ausblenden" gives a PDF tools state of 0, and "links" gives a position of 1.
		assertEquals(0, this.app().getPdfToolsState());
		assertEquals(1, this.app().getPdfToolsPosition());

		this.tippe(R.id.settings_common_version_frame);
		ClipboardManager ablage = (ClipboardManager)this.app().getSystemService(Context.CLIPBOARD_SERVICE);
		// The version frame copies its label's text to the clipboard; the first item of the
		// primary clip must match it exactly.
		assertEquals(this.text(R.id.settings_common_version), ablage.getPrimaryClip().getItemAt(0).getText().toString());
		this.tippe(R.id.settings_common_license_frame);
		assertEquals("Endnutzer-Lizenzvereinbarung", this.titel());
		this.tippe(R.id.settings_common_privacy_policy_frame);
		assertEquals("Datenschutzerklärung", this.titel());
	}

	@Test
	public void mandantEinstellungenUndMandantenwechsel() {
		this.richteEin("emuster", "Rathaus-2025");
		Mandant m = this.pm().getMandanten().get(0);
		this.main.get().findViewById(R.id.main_btn_menue).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		// The dialog shown by the item with id 5 is filled with the same user and server as the
		// first account, giving a second Mandant on the same server.
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(5));
		this.fuelleMandantDialog("emuster", "", "Rathaus-2025");
		this.warte("zweiter Mandant", () -> this.pm().getMandanten().size() == 2);
		// The test relies on the new account being second in getMandanten.
		Mandant m2 = this.pm().getMandanten().get(1);

		// rename: the settings list and the head's account selector show the new name
		oeffneEinstellungen(this.main.get(), 1);
		this.tippe(R.id.settings_mandant_name_frame);
		((EditText)this.dialog().findViewById(R.id.setting_text)).setText("Stadtrat");
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		// The rename is written to the same Mandant object the test holds, without reloading it.
		assertEquals("Stadtrat", m.getName());
		Spinner auswahl = (Spinner)this.main.get().findViewById(R.id.main_mandanten);
		assertEquals("Stadtrat", auswahl.getSelectedItem().toString());
		ListView liste = (ListView)this.main.get().findViewById(R.id.settings_left_items);
		// The settings list's item at position 2 is the Mandant object itself, not a label.
		assertEquals(m, liste.getItemAtPosition(2));

		// the time span: an earlier date loads the older meeting, a later one removes it again
		this.tippe(R.id.settings_mandant_firstdate_frame);
		((DatePickerDialog)this.dialog()).updateDate(2020, 0, 1);
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		// Meeting 100 lies before the default span, so it appears only once the start date moves
		// back; the wait also requires loading to have ended.
		this.warte("ältere Sitzung geladen", () -> (this.pm().getSitzung(m, 100) != null) && !this.app().isLoading());
		assertEquals("01. January 2020", this.text(R.id.settings_mandant_firstdate));
		// the other account on the same server holds the same meeting, whose links stay when this one drops it
		liste.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		this.tippe(R.id.settings_mandant_firstdate_frame);
		((DatePickerDialog)this.dialog()).updateDate(2020, 0, 1);
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		this.warte("ältere Sitzung im zweiten Mandanten", () -> (this.pm().getSitzung(m2, 100) != null) && !this.app().isLoading());
		// Counts the links of meeting 100 to documents for the second account; the query is kept
		// to count again after the first account drops the meeting.
		String verknuepfungen = "SELECT count(*) FROM r_ds WHERE dssinr=100 AND dsmdnr=" + m2.getId();
		int anzahl = this.zahl(verknuepfungen);
		assertTrue(anzahl > 0);
		liste.performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		this.tippe(R.id.settings_mandant_firstdate_frame);
		Calendar heute = Calendar.getInstance();
		((DatePickerDialog)this.dialog()).updateDate(heute.get(Calendar.YEAR), heute.get(Calendar.MONTH), heute.get(Calendar.DAY_OF_MONTH));
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		// Setting today as the start moves meeting 100 out of the first account's span, so it
		// disappears for that account.
		this.warte("ältere Sitzung entfernt", () -> this.pm().getSitzung(m, 100) == null);
		// The second account's link rows must be untouched by the first account's removal.
		assertEquals(anzahl, this.zahl(verknuepfungen));

		// rebuilding the calendar reloads every meeting
		this.tippe(R.id.settings_mandant_reset_timestamp_frame);
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		// Marking every meeting METADATA_OUTDATED happens at once on confirming, before any looper
		// time passes; laufe then lets the reload start.
		assertFalse(this.pm().getSitzungen(m, Sitzung.Status.METADATA_OUTDATED).isEmpty());
		this.laufe(1000);
		this.warte("neu aufgebaut", () -> !this.app().isLoading() && this.pm().getSitzungen(m, Sitzung.Status.METADATA_OUTDATED).isEmpty());

		// the other account becomes the standard one and is switched off; https in its access data is tested first
		liste.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		this.tippe(R.id.settings_chkbx_standard_frame);
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		// Confirming moves the standard flag, so exactly one of the two accounts holds it
		// afterwards.
		assertTrue(m2.isStandard() && !m.isStandard());
		this.tippe(R.id.settings_chkbx_active_frame);
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(m2.isActive());
		this.tippe(R.id.settings_mandant_sync_check_frame);
		// For an inactive account the sync check shows a message rather than checking the
		// connection.
		assertTrue(shadowOf((AlertDialog)this.dialog()).getMessage().toString().startsWith("Dieser Mandant ist inaktiv."));
		this.tippe(R.id.settings_chkbx_https_frame);
		((CheckBox)text(this.dialog().findViewById(android.R.id.custom), "Sichere Verbindung (https)")).setChecked(true);
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		// With https switched on, the connection check against the stub server fails and shows its
		// failure dialog, and the account keeps plain http.
		this.warte("Verbindung geprüft", () -> "Einrichtung fehlgeschlagen".equals(this.titel()));
		assertFalse(m2.useHttps());
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		// The positive button closes the failure message and the negative one cancels the
		// access-data dialog beneath it.
		this.klicke(this.dialog(), DialogInterface.BUTTON_NEGATIVE);

		// switch to the other account in the head, then delete the renamed one
		auswahl.setSelection(eintrag(auswahl, "Rathaus"));
		shadowOf(Looper.getMainLooper()).idle();
		// Selecting the entry in the head's selector and idling makes that account the current
		// one.
		assertEquals(m2, this.pm().getCurrentMandant());
		oeffneEinstellungen(this.main.get(), 2);
		this.tippe(R.id.settings_mandant_delete_frame);
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, this.pm().getMandanten().size());
		assertEquals(-1, eintrag(auswahl, "Stadtrat"));
		// After the deletion the settings list holds the common entry and the one remaining
		// account.
		assertEquals(2, ((ListView)this.main.get().findViewById(R.id.settings_left_items)).getCount());
	}
}
