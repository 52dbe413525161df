package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.lanrito.android.business.Dokument;
import de.lanrito.android.business.IDokument;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Sitzung;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

/** J24: past the storage limit the oldest meetings are cleared, until the usage is back under 95 % of it. */
public class SpeicherTest extends AppTest {

	static void vergroessere(File pdf, int kb) throws Exception {
		try (FileOutputStream aus = new FileOutputStream(pdf, true)) {
			aus.write(new byte[kb * 1024]);
		}
	}

	@Test
	public void dieAeltestenSitzungenWerdenZuerstGeleert() throws Exception {
		// meeting 102 is moved before 101, so neither the number nor the order of loading decides
		File si102 = new File(this.daten, "sitzungen/102.xml");
		Files.writeString(si102.toPath(), Files.readString(si102.toPath()).replace("datum=\"+10\"", "datum=\"+3\""));
		vergroessere(new File(this.daten, "dokumente/einladung_101.pdf"), 600);
		vergroessere(new File(this.daten, "dokumente/einladung_102.pdf"), 600);
		this.richteEin("emuster", "Rathaus-2025");
		Mandant m = this.pm().getMandanten().get(0);
		this.app().setMemoryLimit(1);
		this.main.get().findViewById(R.id.sitzungen_button_refresh).performClick();
		this.laufe(1000);
		this.warte("Dokumente geladen", () -> !this.app().isLoading());
		assertTrue(this.pm().getStorageUsed() > 1024 * 1024);

		this.warte("Frage", () -> this.dialog().isShowing() && "Speicherplatz".equals(shadowOf((AlertDialog)this.dialog()).getTitle().toString()));
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		this.warte("aufgeräumt", () -> this.pm().getSitzung(m, 102).getSyncStatus() == Sitzung.SyncStatus.IGNORE);
		this.laufe(1000);
		assertTrue(this.pm().getStorageUsed() < 1024 * 1024 * 95 / 100);
		for (Dokument d : this.pm().getSitzung(m, 102).getAlleDokumente()) {
			assertEquals(IDokument.ContentStatus.NO_CONTENT, d.getContentStatus());
		}
		assertEquals(Sitzung.SyncStatus.SYNC, this.pm().getSitzung(m, 101).getSyncStatus());
		assertEquals(IDokument.ContentStatus.HAS_CONTENT, this.pm().getDokument(m, 5011).getContentStatus());
	}
}
