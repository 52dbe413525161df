/*
 * Browses the document collection of a freshly set up account, opens files from it, and checks
 * both what reaches a viewer and which checksum the database stores for the path. The `main` field
 * is set once by the test and then read by all helpers. `menue` and `klicke` drive the UI and idle
 * the main looper after each step. `angezeigt` consumes the next started activity, so each call
 * must match exactly one file open. The test ends by replacing the persistence manager to check
 * what a restart reads back from the database.
 */
package de.lanrito.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupMenu;

import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.persistance.PersistanceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

/** J21: the document collection is browsed, a file is downloaded, stored and shown; a new version offers the choice. */
public class DokSammlungTest extends AppTest {

	/**
	 * Set by `richteEin` at the start of the test, so no helper may run before that.
	 */
	private MainActivity main;

	/**
	 * Looks the entry up by menu item id rather than by position, and calls the listener directly
	 * instead of tapping. Idling afterwards lets the switch of panels run before the next lookup.
	 */
	private void menue(int eintrag) {
		this.main.findViewById(R.id.main_btn_menue).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(eintrag));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Matches the first row whose `toString` equals the name exactly, and passes its position as
	 * the item id. A name that is not in the list fails with that name as the message.
	 */
	private void klicke(int liste, String name) {
		ListView l = (ListView)this.main.findViewById(liste);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (l.getAdapter().getItem(i).toString().equals(name)) {
				l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(name);
	}

	/** The file shown next in the PDF viewer. */
	private byte[] angezeigt() throws Exception {
		// `peekNextStartedActivity` waits without consuming, and `getNextStartedActivity` then
		// removes the intent, so a second call expects a second open.
		this.warte("Anzeige", () -> shadowOf(this.main).peekNextStartedActivity() != null);
		Intent i = shadowOf(this.main).getNextStartedActivity();
		assertEquals(PdfViewerActivity.class.getName(), i.getComponent().getClassName());
		return Files.readAllBytes(new File(i.getStringExtra(PdfViewerActivity.EXTRA_FILEPATH)).toPath());
	}

	/** The checksum of the document that the stored path points to. */
	private String gespeichert() {
		// Exactly one row is expected for the path, so a second row left behind for the same path
		// would fail the count.
		Cursor c = this.pm().query("SELECT cdchksm FROM r_cp JOIN r_cd ON cpcdnr = r_cd._id WHERE cppath = 'Satzungen/hauptsatzung.pdf'");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	@Test
	public void dateiHerunterladenAnzeigenUndNeueVersion() throws Exception {
		this.main = this.richteEin("emuster", "Rathaus-2025");
		Mandant m = this.pm().getCurrentMandant();
		this.warte("Dokumentensammlung geladen", () -> this.pm().getDokSammlung(m) != null);
		// Empties the queue of activities started during setup, so `angezeigt` sees only intents
		// caused by this test.
		while (shadowOf(this.main).getNextStartedActivity() != null) {
		}
		this.menue(2);
		this.klicke(R.id.folder_list, "Satzungen");
		this.klicke(R.id.file_list, "hauptsatzung.pdf");
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		File quelle = new File(this.daten, "sammlung/Satzungen/hauptsatzung.pdf");
		byte[] alt = Files.readAllBytes(quelle.toPath());
		assertArrayEquals(alt, this.angezeigt());
		// The checksum is stored as MD5 of the file the server delivered.
		assertEquals(this.pm().getChecksum(quelle, "MD5"), this.gespeichert());

		// other files open in another app
		this.klicke(R.id.file_list, "gebuehren.txt");
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		this.warte("Anzeige", () -> shadowOf(this.main).peekNextStartedActivity() != null);
		// The started intent carries the actual VIEW intent in `EXTRA_INTENT`, and its content URI
		// is read back through the resolver.
		Intent i = shadowOf(this.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertArrayEquals(Files.readAllBytes(new File(this.daten, "sammlung/Satzungen/gebuehren.txt").toPath()),
				this.main.getContentResolver().openInputStream(i.getData()).readAllBytes());

		// a file on the device opens at once
		this.klicke(R.id.file_list, "hauptsatzung.pdf");
		// With the file already on the device, no dialog appears before the viewer.
		assertArrayEquals(alt, this.angezeigt());

		// a new version on the server: show the old one, or download the new one
		Files.write(quelle.toPath(), Files.readAllBytes(new File(this.daten, "dokumente/vorlage_3001.pdf").toPath()));
		// The wait below compares by identity, so it ends once reloading has put a new collection
		// object in place.
		Object sammlung = this.pm().getDokSammlung(m);
		this.app().reloadCurrentDocCollection();
		this.warte("neue Version bekannt", () -> this.pm().getDokSammlung(m) != sammlung);
		this.menue(2);
		this.klicke(R.id.folder_list, "Satzungen");
		this.klicke(R.id.file_list, "hauptsatzung.pdf");
		// Neutral opens the copy on the device, which is still the old bytes.
		this.klicke(this.dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertArrayEquals(alt, this.angezeigt());
		this.klicke(R.id.file_list, "hauptsatzung.pdf");
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(Files.readAllBytes(quelle.toPath()), this.angezeigt());
		String neu = this.pm().getChecksum(quelle, "MD5");
		assertEquals(neu, this.gespeichert());

		// a new start reads the collection and the files on the device back
		this.vergissPersistanceManager();
		PersistanceManager.createInstance(this.app());
		this.warte("Datenbank gelesen", () -> this.pm().isDataLoaded());
		Mandant n = this.pm().getMandanten().get(0);
		assertEquals(2, this.pm().getDokSammlung(n).getRoots().size());
		assertEquals(neu, this.pm().getDokSammlungDokumentByPfad(n, "Satzungen/hauptsatzung.pdf").getChecksum());
		// For the new checksum and the path, the result must be exactly true, false.
		assertArrayEquals(new boolean[] { true, false }, this.pm().hasDownload(n, neu, "Satzungen/hauptsatzung.pdf"));
	}
}
