package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Mandant.ConnectStatus;
import de.lanrito.android.net.GetServerInfoRequest;
import de.lanrito.android.net.HttpRequest;
import de.lanrito.android.net.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J6: TOTP/mTAN prompt, device key, challenges answered by the app, and the TAN error codes. */
public class ZweiFaktorTest extends KontoTest {

	/** Sets up mmeier's account; each TAN is typed into the next TOTP prompt, null cancels it and sets up again. */
	private Mandant richteMeierEin(String... tans) {
		this.starteApp();
		this.starteMain();
		// The second field stays empty.
		this.fuelleMandantDialog("mmeier", "", "Ratssaal#7");
		for (String tan : tans) {
			this.warteAufDialog("TOTP-Code - Rathaus");
			if (tan == null) {
				// Cancelling shows a notice. The two positive clicks close it and start the setup
				// again, which asks for the next TAN.
				this.klicke(this.dialog(), DialogInterface.BUTTON_NEGATIVE);
				assertEquals("Die Anmeldung wurde abgebrochen.", this.text());
				this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
				this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
			} else {
				this.fuelle("TOTP", tan);
			}
		}
		// Exactly one account is stored once the TAN login succeeds.
		this.warte("Mandant gespeichert", () -> this.pm().getMandanten().size() == 1);
		Mandant m = this.pm().getMandanten().get(0);
		this.warte("Sitzungen geladen", () -> !this.pm().getSitzungen(m).isEmpty() && !this.app().isLoading());
		return m;
	}

	private String serverSchluessel() {
		try {
			// (?s) lets . match line breaks. The greedy .* in front takes the last schluessel
			// attribute in the file. Without a match, the whole file is returned unchanged.
			return Files.readString(new File(this.daten, "konten.xml").toPath()).replaceAll("(?s).*schluessel=\"(\\w*)\".*", "$1");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void aktualisiere() {
		this.main.get().findViewById(R.id.sitzungen_button_refresh).performClick();
		this.laufe(400);
	}

	/** The server's answer to a request of the Mandant, as the HTTP client reports it. */
	private void antwort(Mandant m, HttpResponse antwort) {
		// The request is only a carrier. Setting its result makes the app handle the answer as if
		// the server had sent it.
		HttpRequest r = new GetServerInfoRequest(m, this.app());
		assertTrue(this.app().addToQueue(r));
		r.setResult(antwort);
	}

	@Test
	public void totpWirdAbgefragtUndSpaeterSelbstBeantwortet() throws Exception {
		// This gives three prompts: a cancelled one, a wrong code and the valid one.
		Mandant m = this.richteMeierEin(null, "000000", totp());
		assertTrue(this.text().startsWith("Der eingegebene Code war falsch."));
		// After the TOTP login, the app holds the device key the server stored.
		assertEquals(this.serverSchluessel(), m.getKey());
		int gezeigt = ShadowDialog.getShownDialogs().size();
		File pdf = this.pm().getFile(m, 5011, ".pdf");
		// the server session has ended: the next login's challenge is answered with the device key
		this.neueSitzung();
		this.aktualisiere();
		this.warte("PDF geladen", () -> pdf.length() > 0);
		assertEquals(ConnectStatus.OK, m.getConnectStatus());
		// No dialog was added, so the challenge was answered without asking the user.
		assertEquals(gezeigt, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void fehlerDerTanAnmeldung() throws Exception {
		Mandant m = this.richteMeierEin(totp());
		String schluessel = m.getKey();
		// the server no longer knows the device (4): a TAN is asked for and a new key fetched
		this.konten(schluessel, "widerrufen");
		this.neueSitzung();
		this.aktualisiere();
		this.warteAufDialog("TOTP-Code - Rathaus");
		this.fuelle("TOTP", totp());
		// The key must differ from the interim value and match the one the server now stores.
		this.warte("neuer Schlüssel", () -> !m.getKey().equals("MTAN_KEA_OUTDATED") && m.getKey().equals(this.serverSchluessel()));
		// a wrong TAN with a device key (2): the app logs in again and answers the challenge itself
		int gezeigt = ShadowDialog.getShownDialogs().size();
		schluessel = m.getKey();
		this.antwort(m, new HttpResponse(13, "2_2"));
		this.warte("angemeldet", () -> m.getConnectStatus() == ConnectStatus.OK);
		assertEquals(gezeigt, ShadowDialog.getShownDialogs().size());
		// The device key is kept after the app answers the challenge itself.
		assertEquals(schluessel, m.getKey());
		// logon reference expired (110): the key is dropped and the user asked; a TAN that timed out
		// (1) without a key asks again, here for an mTAN
		this.antwort(m, new HttpResponse(13, "110_2"));
		this.warteAufDialog("TOTP-Code - Rathaus");
		assertEquals("", m.getKey());
		// the server info (it needs no session) arrives meanwhile: the TAN is still asked for
		this.antwort(m, new HttpResponse(HttpResponse.CONTENTTYPE_XML, null, "<server version=\"4\"/>".getBytes(), null));
		// The server info does not end the TAN login that is in progress.
		assertEquals(ConnectStatus.MTAN_IN_PROGRESS, m.getConnectStatus());
		this.antwort(m, new HttpResponse(13, "1_1"));
		this.warteAufDialog("mTAN - Rathaus");
		this.fuelle("mTAN", totp());
		this.warte("neuer Schlüssel", () -> m.getKey().equals(this.serverSchluessel()) && !this.app().isLoading());
		// The mTAN login fetched a key different from the one before.
		assertNotEquals(schluessel, m.getKey());
		// any other code ends the TAN login; the user is told and can try again
		this.antwort(m, new HttpResponse(13, "9_2"));
		this.warteAufDialog("Verbindung - Rathaus");
		assertEquals("Die Anmeldung mit TAN ist fehlgeschlagen.\n(9)", this.text());
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		this.warte("erneut geladen", () -> (m.getConnectStatus() == ConnectStatus.OK) && !this.app().isLoading());
		// Code 19 carries a URL, which the message shows in brackets.
		this.antwort(m, new HttpResponse(19, "http://127.0.0.1/"));
		this.warteAufDialog("Verbindung - Rathaus");
		assertEquals("Für die Anmeldung muss zuerst ein TAN-Verfahren eingerichtet werden.\n(http://127.0.0.1/)", this.text());
	}
}
