/*
 * Checks the reload against the local test server whose files lie in this.daten. The first test
 * edits the server's data for meeting 101 and its invitation, then expects the new name after the
 * main looper's clock moves on and the new PDF after a refresh. The second stops the server and
 * expects one error dialog per failed reload; after a restart with a changed password it expects
 * LOGIN_FAILED. sitzungsname reads the stored name from the app's database and returns null when
 * there is no row.
 */
package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;

import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Mandant.ConnectStatus;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.RatsServer;

/** J5: the reload keeps meetings, documents and images in sync; connection errors are reported. */
public class SyncTest extends KontoTest {

	private String sitzungsname() {
		// Reads the table directly, so a change shows up even before the list on screen is
		// redrawn.
		try (Cursor c = this.pm().query("select siname from r_si where silfdnr = 101")) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private void aktualisiere() {
		this.main.get().findViewById(R.id.sitzungen_button_refresh).performClick();
		this.laufe(400);
	}

	@Test
	public void neuerStandDesServersWirdGeladen() throws Exception {
		this.richteEin("emuster", "Rathaus-2025");
		Mandant m = this.pm().getMandanten().get(0);
		assertEquals("12. Sitzung des Hauptausschusses", this.sitzungsname());
		assertTrue(this.pm().getFile(m, "images", m.getImageLayer1()).length() > 0);
		File pdf = this.pm().getFile(m, 5011, ".pdf");
		this.aktualisiere();
		this.warte("PDF geladen", () -> pdf.length() > 0);
		// the server changes the meeting and its invitation
		Thread.sleep(1100);
		File si = new File(this.daten, "sitzungen/101.xml");
		Files.writeString(si.toPath(), Files.readString(si.toPath()).replace("12. Sitzung", "Zwölfte Sitzung"));
		File neu = new File(this.daten, "dokumente/einladung_100.pdf");
		Files.copy(neu.toPath(), new File(this.daten, "dokumente/einladung_101.pdf").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Advancing the main looper by 30 minutes runs the tasks due in that time; the new name is
		// then awaited with no refresh click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		this.warte("Sitzung geändert", () -> "Zwölfte Sitzung des Hauptausschusses".equals(this.sitzungsname()) && !this.app().isLoading());
		this.laufe(2200);
		assertNotNull(text(this.main.get().findViewById(R.id.main_inhalt), "Zwölfte Sitzung des Hauptausschusses - Ordentliche Sitzung"));
		this.aktualisiere();
		// Only equal length to the copied file shows that the new PDF replaced the old one.
		this.warte("neues PDF", () -> pdf.length() == neu.length());
	}

	@Test
	public void verbindungsfehlerWerdenEinmalGemeldet() throws Exception {
		this.richteEin("emuster", "Rathaus-2025");
		Mandant m = this.pm().getMandanten().get(0);
		// The port is kept so the restarted server can be reached at the same address.
		int port = this.server.getPort();
		this.server.stop();
		this.aktualisiere();
		this.warteAufDialog("Verbindung - Rathaus");
		assertEquals("Der Server ist nicht erreichbar.", this.text());
		int gezeigt = ShadowDialog.getShownDialogs().size();
		this.laufe(4400);
		// 4.4 seconds with no further dialog show that the failure is reported once.
		assertEquals(gezeigt, ShadowDialog.getShownDialogs().size());
		this.aktualisiere();
		this.warteAufDialog("Verbindung - Rathaus");
		// the server is back, but the password was changed there
		this.konten("Rathaus-2025", "Neu-2025!");
		this.server = RatsServer.start(port, this.daten);
		// The password changes on the server before the restart; the positive button retries,
		// which now ends in a failed login.
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		this.warteAufDialog("Verbindung - Rathaus");
		assertEquals(ConnectStatus.LOGIN_FAILED, m.getConnectStatus());
		assertEquals("Die Anmeldung ist fehlgeschlagen. Bitte prüfen Sie die Zugangsdaten.", this.text());
	}
}
