package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import de.lanrito.android.MainActivity.DisplayState;
import de.lanrito.android.gui.DocumentFragment;
import de.lanrito.android.gui.SitzungFragment;
import de.lanrito.android.gui.SitzungslisteFragment;
import de.lanrito.android.gui.TopFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * With an account the screens open one from the other, in portrait and landscape (tablet
 * size), and the way back; J10 (conference link) and J11 (jump to a linked Sitzung and
 * back). The portrait run is the start of the README: it writes PNGs of the window to target/start/.
 * The login screen is written at Robolectric's default phone size (320 dp wide) as well.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge")
public class NavigationTest extends AppTest {

	private static final String BAU = "7. Sitzung des Bauausschusses - Sitzung mit Ortsbesichtigung";
	private static final String TOP1 = "Bebauungsplan Nr. 12 „Am Mühlbach“ [VO/2025/057]";

	/** Draws what the window shows into target/start/NAME.png. */
	private static void bild(Activity a, String name) throws IOException {
		View v = a.getWindow().getDecorView();
		// The decor view must already be laid out; a width or height of 0 makes createBitmap
		// throw.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		new File("target/start").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start/" + name + ".png")) {
			// PNG is lossless, so the quality argument 100 does not change the output.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private View fenster() {
		return this.main.get().getWindow().getDecorView();
	}

	private Fragment links() {
		return this.main.get().getFragmentManager().findFragmentById(R.id.main_container_left);
	}

	private Fragment rechts() {
		return this.main.get().getFragmentManager().findFragmentById(R.id.main_container_right);
	}

	private void tippe(String text) {
		this.tippe(this.fenster(), text);
		// 400 ms lets the fragment change after the tap finish before the next check.
		this.laufe(400);
	}

	/** The info icon of a TOP row opens the TOP, where a tap on the row would open its document. */
	private void tippeTopInfo(String text) {
		View zeile = text(this.fenster(), text);
		// Climbs from the text to its row frame. The text must lie inside a TOP row, or the climb
		// runs past the root.
		while (zeile.getId() != R.id.sitzung_top_frame) {
			zeile = (View)zeile.getParent();
		}
		// Each row shows only one of the four info icon variants (with or without star or arrow);
		// no break, so every visible one is clicked.
		for (int id : new int[] { R.id.sitzung_top_info, R.id.sitzung_top_info_star, R.id.sitzung_top_info_arrow, R.id.sitzung_top_info_arrow_star }) {
			if (zeile.findViewById(id).getVisibility() == View.VISIBLE) {
				zeile.findViewById(id).performClick();
			}
		}
		this.laufe(400);
	}

	private void zurueck(DisplayState erwartet) {
		this.main.get().findViewById(R.id.main_btn_zurueck).performClick();
		this.laufe(400);
		assertEquals(erwartet, MainActivity.getDisplayState());
	}

	private String kopf() {
		return ((TextView)this.main.get().findViewById(R.id.main_titel_text)).getText().toString();
	}

	/** The refresh button of the list reloads everything; the documents of the own Gremien come with it. */
	private MainActivity startMitDokumenten() {
		MainActivity a = this.richteEin("emuster", "Rathaus-2025");
		a.findViewById(R.id.sitzungen_button_refresh).performClick();
		// Both conditions are needed: loading has ended, and the first document of Sitzung 102 has
		// its link.
		this.warte("Dokumente geladen", () -> !this.app().isLoading() && this.pm().getSitzung(this.pm().getCurrentMandant(), 102).getAlleDokumente().get(0).hasLink());
		return a;
	}

	@Test
	public void hochformatListeSitzungTopDokumentUndZurueck() throws IOException {
		MainActivity a = this.startMitDokumenten();
		// The login activity created by richteEin is still alive and can be drawn.
		bild(this.login.get(), "1-anmeldung");
		bild(a, "2-sitzungen");
		this.tippe(BAU);
		assertTrue(this.rechts() instanceof SitzungFragment);
		assertEquals(DisplayState.SITZUNG, MainActivity.getDisplayState());
		assertEquals(BAU, this.kopf());
		assertNotNull(text(this.fenster(), "Raum 204"));
		bild(a, "3-sitzung");

		// J10: the conference link is opened outside the app
		this.tippe("Videokonferenz");
		// The link goes through a chooser, so the VIEW intent is the one wrapped in EXTRA_INTENT.
		Intent auswahl = shadowOf(a).getNextStartedActivity();
		Intent link = auswahl.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://konferenz.example/bauausschuss-7", link.getDataString());
		// the head's "Aktualisieren" shows the room that was changed on the server
		Path si102 = this.daten.toPath().resolve("sitzungen/102.xml");
		Files.writeString(si102, Files.readString(si102).replace("Raum 204", "Raum 112"));
		// The time moves 2 s ahead, so the changed file's time differs from that of the copy
		// already loaded.
		si102.toFile().setLastModified(System.currentTimeMillis() + 2000);
		a.getReloadButton().performClick();
		this.warte("Raum geändert", () -> text(this.fenster(), "Raum 112") != null);

		this.tippeTopInfo(TOP1);
		assertTrue(this.rechts() instanceof TopFragment);
		assertEquals("TOP Ö 1", this.kopf());
		assertNotNull(text(this.fenster(), "VO/2025/057"));
		bild(a, "4-top");
		this.tippe("Dokument");
		assertTrue(this.rechts() instanceof DocumentFragment);
		assertEquals(DisplayState.SIDOKUMENT, MainActivity.getDisplayState());
		assertEquals("VO/2025/057", this.kopf());
		bild(a, "5-dokument");

		// Back retraces the way in reverse, one screen per press.
		this.zurueck(DisplayState.TOP);
		this.zurueck(DisplayState.SITZUNG);
		this.zurueck(DisplayState.SILISTE);
		assertTrue(this.rechts() instanceof SitzungslisteFragment);
	}

	/** In landscape the list stays beside the Sitzung, the Sitzung beside its TOP and document. */
	@Test
	@Config(qualifiers = "+land")
	public void querformatMitVerweisZurAnderenSitzungUndZurueck() throws IOException {
		MainActivity a = this.startMitDokumenten();
		assertTrue(this.links() instanceof SitzungslisteFragment);
		assertTrue(this.rechts() instanceof SitzungFragment);
		// the list on the left cuts long titles
		this.tippe(BAU.substring(0, 35) + "...");
		bild(a, "6-sitzung-quer");
		assertEquals(DisplayState.SITZUNG, MainActivity.getDisplayState());
		assertNotNull(text(this.fenster(), "Raum 204"));
		this.tippeTopInfo(TOP1);
		assertTrue(this.links() instanceof SitzungFragment);
		assertTrue(this.rechts() instanceof TopFragment);
		this.tippe("Dokument");
		assertTrue(this.links() instanceof SitzungFragment);
		assertTrue(this.rechts() instanceof DocumentFragment);
		bild(a, "7-dokument-quer");
		this.zurueck(DisplayState.TOP);

		// J11: a reference leads to the other Sitzung; back returns to the TOP it came from
		this.tippe(this.links().getView(), "Verschiedenes");
		assertEquals("TOP Ö 2", this.kopf());
		this.tippe("Zur Sitzung");
		assertEquals(DisplayState.SITZUNG, MainActivity.getDisplayState());
		assertEquals("12. Sitzung des Hauptausschusses - Ordentliche Sitzung", this.kopf());
		// The jump to a Sitzung brings the list back to the left side.
		assertTrue(this.links() instanceof SitzungslisteFragment);
		this.zurueck(DisplayState.TOP);
		assertEquals("TOP Ö 2", this.kopf());
		// Back also restores the current Sitzung, not only the title.
		assertEquals(BAU, this.pm().getCurrentSitzung().getMainListTitle());
		this.zurueck(DisplayState.SITZUNG);
		assertEquals(BAU, this.kopf());
	}

	/** On a phone the login card fits the screen: its texts are neither cut by the window nor squeezed. */
	@Test
	@Config(qualifiers = "normal")
	public void anmeldungAufDemTelefon() throws IOException {
		this.starteApp();
		this.starteMain();
		this.fuelleMandantDialog("emuster", "", "Rathaus-2025");
		this.warte("Mandant gespeichert", () -> this.pm().getMandanten().size() == 1);
		LoginActivity l = this.zurueckZurAnmeldung();
		bild(l, "1-anmeldung-telefon");
		for (String s : new String[] { "LANRITO", "Kennung", "Kennwort" }) {
			TextView t = text(l.getWindow().getDecorView(), s);
			Rect sichtbar = new Rect();
			// getGlobalVisibleRect is false for a hidden view. A full visible width means the
			// window does not cut the text, and measureText within the width means it is not
			// squeezed.
			assertTrue(s, t.getGlobalVisibleRect(sichtbar) && (sichtbar.width() == t.getWidth()) && (t.getPaint().measureText(s) <= t.getWidth()));
		}
	}
}
