/*
 * Makes the loaded documents exceed the storage limit and checks that clearing removes the meeting
 * with the earlier date first. Two invitation PDFs on the server get 27 MB of zero bytes each
 * before loading. "Nein" in the storage question keeps everything. After a limit of 50 is chosen
 * in the settings, a menu item brings the question back; "Ja" clears meeting 102 until usage is
 * below 95 % of the limit, while meeting 101 and its document keep their content.
 */
package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.PopupMenu;
import android.widget.Spinner;

import de.lanrito.android.business.Dokument;
import de.lanrito.android.business.IDokument;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Sitzung;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

/** J24: past the storage limit the oldest meetings are cleared, until the usage is back under 95 % of it. */
public class SpeicherTest extends AppTest {

	static void vergroessere(File pdf, int kb) throws Exception {
		try (FileOutputStream aus = new FileOutputStream(pdf, true)) {
			// Appends kb * 1024 zero bytes: 27 * 1024 kb gives 28,311,552 bytes, which still fits
			// in an int.
			aus.write(new byte[kb * 1024]);
		}
	}

	@Test
	public void dieAeltestenSitzungenWerdenZuerstGeleert() throws Exception {
		// meeting 102 is moved before 101, so neither the number nor the order of loading decides
		File si102 = new File(this.daten, "sitzungen/102.xml");
		// Moves meeting 102 from +10 to +3, ahead of 101.
		Files.writeString(si102.toPath(), Files.readString(si102.toPath()).replace("datum=\"+10\"", "datum=\"+3\""));
		vergroessere(new File(this.daten, "dokumente/einladung_101.pdf"), 27 * 1024);
		vergroessere(new File(this.daten, "dokumente/einladung_102.pdf"), 27 * 1024);
		MainActivity a = this.richteEin("emuster", "Rathaus-2025");
		Mandant m = this.pm().getMandanten().get(0);
		// A limit of 1 lies far below what the two enlarged invitations need.
		this.app().setMemoryLimit(1);
		a.findViewById(R.id.sitzungen_button_refresh).performClick();
		this.laufe(1000);
		this.warte("Dokumente geladen", () -> !this.app().isLoading());
		// Both enlarged invitations are loaded: 2 * 27 MB = 54 MB.
		assertTrue(this.pm().getStorageUsed() > 54 * 1024 * 1024);

		// "Nein" keeps the data; a new limit chosen in the settings is checked again
		this.warte("Frage", () -> this.frageSpeicherplatz());
		this.klicke(this.dialog(), DialogInterface.BUTTON_NEGATIVE);
		EinstellungenTest.oeffneEinstellungen(a, 0);
		EinstellungenTest.tippe(a, R.id.settings_common_memory_limit_frame);
		Spinner s = (Spinner)this.dialog().findViewById(R.id.setting_spinner);
		s.setSelection(0);
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		// Spinner entry 0 sets the limit to 50.
		assertEquals(50, this.app().getMemoryLimit());
		a.findViewById(R.id.main_btn_menue).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		// The item with id 1 leads to the storage question again.
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(1));
		this.warte("neue Frage", () -> this.frageSpeicherplatz());
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		this.warte("aufgeräumt", () -> this.pm().getSitzung(m, 102).getSyncStatus() == Sitzung.SyncStatus.IGNORE);
		this.laufe(1000);
		// The limit is computed as a long: 50 * 1024 * 1024 * 95 = 4,980,736,000 overflows an int;
		// divided by 100 it gives 49,807,360 bytes.
		assertTrue(this.pm().getStorageUsed() < 50L * 1024 * 1024 * 95 / 100);
		for (Dokument d : this.pm().getSitzung(m, 102).getAlleDokumente()) {
			assertEquals(IDokument.ContentStatus.NO_CONTENT, d.getContentStatus());
		}
		// the list shows the cleared meeting as no longer on the device
		assertEquals(R.drawable.bullet_grey, this.bullet("7. Sitzung des Bauausschusses - Sitzung mit Ortsbesichtigung"));
		assertEquals(Sitzung.SyncStatus.SYNC, this.pm().getSitzung(m, 101).getSyncStatus());
		assertEquals(IDokument.ContentStatus.HAS_CONTENT, this.pm().getDokument(m, 5011).getContentStatus());
	}

	/**
	 * True only while an AlertDialog titled "Speicherplatz" is showing.
	 */
	private boolean frageSpeicherplatz() {
		return this.dialog().isShowing() && "Speicherplatz".equals(shadowOf((AlertDialog)this.dialog()).getTitle().toString());
	}
}
