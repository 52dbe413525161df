/*
 * Tests the password change form in three situations: chosen in the settings, demanded by the
 * server at login, and demanded while setting up an account in the background. `fuelle` finds each
 * field by its hint from these constants and confirms the form. `warteAufDialog` waits for a new
 * dialog by title prefix. `text()` reads the form's first line, which shows the rules or the
 * server's reason.
 */
package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Mandant.ConnectStatus;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J7: password change by choice in the settings, and when the server demands it. */
public class KennwortTest extends KontoTest {

	/**
	 * These are the hints of the three fields, and `fuelle` looks them up by these exact strings.
	 */
	private static final String ALT = "bisheriges", NEU = "neues Kennwort", NOCHMAL = "neues Kennwort wiederholen";

	@Test
	public void kennwortInDenEinstellungenAendern() {
		this.richteEin("emuster", "Rathaus-2025");
		Mandant m = this.pm().getMandanten().get(0);
		this.menue("Einstellungen");
		// The second settings entry opens the account panel with the password frame.
		shadowOf((ListView)this.main.get().findViewById(R.id.settings_left_items)).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		this.main.get().findViewById(R.id.settings_mandant_password_edit_frame).performClick();
		this.warte("Regeln", () -> this.text().equals("Mindestlänge: 8 Zeichen"));
		this.fuelle(ALT, "falsch", NEU, "Neu-2025!", NOCHMAL, "Neu-2025!");
		// A wrong current password opens a new dialog titled "Kennwort nicht geändert", and the
		// form is not applied.
		this.warteAufDialog("Kennwort nicht geändert");
		assertEquals("Das eingegebene aktuelle Kennwort ist falsch.", this.text());
		this.main.get().findViewById(R.id.settings_mandant_password_edit_frame).performClick();
		this.fuelle(ALT, "Rathaus-2025", NEU, "Neu-2025!", NOCHMAL, "Neu-2025!");
		this.warte("geändert", () -> "Das Kennwort wurde geändert.".equals(ShadowToast.getTextOfLatestToast()));
		// On success the account keeps the new password and its connection status becomes OK.
		assertEquals("Neu-2025!", m.getPwd());
		assertEquals(ConnectStatus.OK, m.getConnectStatus());
	}

	@Test
	public void serverVerlangtAenderungUndNenntDenGrund() throws Exception {
		// Setting `aendern="1"` on the account in konten.xml makes the server demand a change at
		// login.
		this.konten("fraktion=\"Fraktion A\"", "fraktion=\"Fraktion A\" aendern=\"1\"");
		this.starteApp();
		this.starteMain();
		this.fuelleMandantDialog("emuster", "", "Rathaus-2025");
		this.warteAufDialog("Kennwort ändern - Rathaus");
		Mandant m = this.pm().getMandanten().get(0);
		this.warte("Regeln", () -> this.text().equals("Der Server verlangt eine Änderung. Mindestlänge: 8 Zeichen"));
		// Each row holds the current, new and repeated password followed by the expected error
		// message.
		String[][] faelle = {
			{ "falsch", "Neu-2025!", "Neu-2025!", "Das eingegebene Aktivierungskennwort ist falsch." },
			{ "Rathaus-2025", "Neu-2025!", "Neu-2026!", "Sie haben unterschiedliche Werte in die Felder 'Neues Kennwort' und 'Bestätigung' eingegeben." },
			{ "Rathaus-2025", "Neu-25!", "Neu-25!", "Das eingegebene neue Kennwort ist kürzer als die vorgesehene Mindestlänge von 8 Zeichen." },
			{ "Rathaus-2025", "neukennwort", "neukennwort", "Das eingegebene neue Kennwort muss Zeichen aus mindestens 3 Zeichenklassen (Klein-, Großbuchstaben, Ziffern, Sonderzeichen) enthalten." } };
		for (String[] f : faelle) {
			this.fuelle(ALT, f[0], NEU, f[1], NOCHMAL, f[2]);
			this.warteAufDialog("Kennwort ändern - Rathaus");
			List<Dialog> d = ShadowDialog.getShownDialogs();
			// The reopened form is the last dialog shown, so the error alert is the one just
			// before it.
			assertEquals(f[3], shadowOf((AlertDialog)d.get(d.size() - 2)).getMessage().toString());
		}
		this.fuelle(ALT, "Rathaus-2025", NEU, "Neu-2025!", NOCHMAL, "Neu-2025!");
		this.warte("Sitzungen geladen", () -> !this.pm().getSitzungen(m).isEmpty() && !this.app().isLoading());
		assertEquals("Neu-2025!", m.getPwd());
		assertEquals(ConnectStatus.OK, m.getConnectStatus());
	}

	@Test
	public void kennwortzwangBeimEinrichtenMeldetAnmeldungEinmal() throws Exception {
		this.konten("fraktion=\"Fraktion A\"", "fraktion=\"Fraktion A\" aendern=\"1\"");
		this.starteApp();
		// The account is built directly and queued for login without any UI.
		Mandant m = new Mandant(false, this.serverAdresse(), "Rathaus", true, "emuster", "", "Rathaus-2025");
		m.setServerVersion(4);
		int[] meldungen = { 0 };
		// The callback only counts reports, and after one more second the count must still be 1,
		// with the account still marked new.
		this.app().addLoginToQueue(m, r -> meldungen[0]++);
		this.warte("Anmeldung", () -> meldungen[0] > 0);
		this.laufe(1000);
		assertEquals(1, meldungen[0]);
		assertTrue(m.isNew());
	}
}
