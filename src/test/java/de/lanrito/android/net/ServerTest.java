package de.lanrito.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.lanrito.android.AppTest;
import de.lanrito.android.business.Dokument;
import de.lanrito.android.business.IDokument;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Sitzung;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Test;

/** Die Anfragen der App gegen den Server: Anmeldung mit falschem Kennwort, dann Sitzungsdaten und ein PDF. */
public class ServerTest extends AppTest {

	@Test
	public void falschesKennwortScheitertRichtigesLaedtSitzungUndPdf() throws Exception {
		this.starteApp();
		this.starteMain();
		this.fuelleMandantDialog("emuster", "", "Rathaus-2024");
		this.warte("Einrichtung fehlgeschlagen", () -> "Einrichtung fehlgeschlagen".equals(String.valueOf(shadowOf((AlertDialog)this.dialog()).getTitle())));
		assertTrue(String.valueOf(shadowOf((AlertDialog)this.dialog()).getMessage()).startsWith("Die Anmeldung ist fehlgeschlagen."));
		assertTrue(this.pm().getMandanten().isEmpty());
		// die Zugangsdaten werden berichtigt
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		this.fuelleMandantDialog("emuster", "", "Rathaus-2025");
		this.warte("Sitzungen geladen", () -> (this.pm().getMandanten().size() == 1) && !this.pm().getSitzungen(this.pm().getMandanten().get(0)).isEmpty() && !this.app().isLoading());
		Mandant m = this.pm().getMandanten().get(0);
		assertEquals(Mandant.ConnectStatus.OK, m.getConnectStatus());
		Sitzung s = this.pm().getSitzung(m, 101);
		assertEquals(Sitzung.Status.UP_TO_DATE, s.getStatus());
		assertEquals("12. Sitzung des Hauptausschusses", s.getName());
		Dokument d = s.getDokumente().get(0);
		assertEquals(Dokument.Status.OUTDATED, d.getStatus());
		this.app().addDokumentToQueue(d, false);
		this.warte("PDF geladen", () -> d.getStatus() == Dokument.Status.UP_TO_DATE);
		assertEquals(IDokument.ContentStatus.HAS_CONTENT, d.getContentStatus());
		String md5 = md5(this.pm().getFile(m, d.getGuid(), ".pdf"));
		assertEquals(md5(new File(this.daten, "dokumente/einladung_101.pdf")), md5);
		assertEquals(md5, d.getCrc());
	}

	private static String md5(File f) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
	}
}
