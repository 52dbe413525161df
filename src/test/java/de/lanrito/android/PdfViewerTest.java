/*
 * Opens the PDF viewer in three ways and checks its title, subtitle button and page count: the
 * news PDF at the first start with a Mandant saved before the app starts, the manual from the main
 * menu, and a note's attachment given by path. Each started intent passes through `zeige`, which
 * first asserts that it targets the viewer and then builds that activity from it. After the news
 * has been seen, `showNews` turns false and pausing and resuming the main screen starts nothing
 * more.
 */
package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pdftron.pdf.PDFViewCtrl;

import de.lanrito.android.business.Mandant;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

/** J16: the manual, the news once after an update and a note's attachment in the PDF viewer. */
public class PdfViewerTest extends AppTest {

	private PdfViewerActivity zeige(Intent intent) {
		assertEquals(PdfViewerActivity.class.getName(), intent.getComponent().getClassName());
		// `setup()` runs the activity through create, start and resume, so its views hold their
		// texts.
		return Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
	}

	private static String text(PdfViewerActivity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	@Test
	public void neuerungenNachUpdateEinmalHandbuchUndAnlage() {
		// Ein Mandant von der früheren Version: beim Start sind die Neuerungen noch nicht gesehen
		Mandant alt = new Mandant();
		alt.setName("Rathaus");
		alt.setBase(this.serverAdresse());
		alt.setUseHttps(false);
		alt.setUid("emuster");
		alt.setPwd("Rathaus-2025");
		alt.setLoginNeeded(false);
		// Saved with no login needed before `starteApp`, the start goes straight to the main
		// screen.
		this.pm().saveNewMandant(alt);
		this.starteApp();
		MainActivity ma = this.starteMain();
		// The first activity the main screen starts is the news viewer.
		PdfViewerActivity neu = this.zeige(shadowOf(ma).getNextStartedActivity());
		assertEquals("Neuerungen LANRITO Android App", text(neu, R.id.pdf_raw_title));
		assertEquals(1, ((PDFViewCtrl)neu.findViewById(R.id.pdf_raw_pdfviewctrl)).getPageCount());
		assertFalse(this.app().showNews());
		// der Knopf rechts wechselt zum Handbuch, "Zurück" schließt die Anzeige
		neu.findViewById(R.id.pdf_raw_subtitle_button).performClick();
		assertEquals("Anwenderhandbuch LANRITO Android App", text(neu, R.id.pdf_raw_title));
		assertEquals("Neuerungen", text(neu, R.id.pdf_raw_subtitle));
		neu.findViewById(R.id.pdf_raw_button_back).performClick();
		assertTrue(neu.isFinishing());
		// Resuming must not start the news viewer again.
		this.main.pause().resume();
		assertNull(shadowOf(ma).getNextStartedActivity());

		// Handbuch aus dem Menü
		ma.findViewById(R.id.main_btn_menue).performClick();
		PopupMenu menue = ShadowPopupMenu.getLatestPopupMenu();
		Menu m = menue.getMenu();
		for (int i = 0; i < m.size(); i++) {
			if ("Handbuch".equals(m.getItem(i).getTitle().toString())) {
				// The popup is not clicked on screen, so the item titled "Handbuch" is passed
				// straight to the popup's listener.
				shadowOf(menue).getOnMenuItemClickListener().onMenuItemClick(m.getItem(i));
			}
		}
		PdfViewerActivity handbuch = this.zeige(shadowOf(ma).getNextStartedActivity());
		assertEquals("Anwenderhandbuch LANRITO Android App", text(handbuch, R.id.pdf_raw_title));

		// Anlage einer Notiz: Titel der Anlage, kein Wechsel zu Handbuch oder Neuerungen
		ma.showPdf("Kostenübersicht.pdf", new File(this.daten, "anlagen/kosten_900.pdf").getAbsolutePath());
		PdfViewerActivity anlage = this.zeige(shadowOf(ma).getNextStartedActivity());
		assertEquals("Kostenübersicht.pdf", text(anlage, R.id.pdf_raw_title));
		// An attachment has no switch to the manual or the news.
		assertEquals(View.GONE, anlage.findViewById(R.id.pdf_raw_subtitle_button).getVisibility());
		assertEquals(2, ((PDFViewCtrl)anlage.findViewById(R.id.pdf_raw_pdfviewctrl)).getPageCount());
	}
}
