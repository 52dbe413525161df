package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import de.lanrito.android.business.Dokument;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Sitzung;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** J8 meeting list: subscriptions, time span, Gremium filter, groups, status bullets; J9 meetings chosen to load or remove. */
@Config(qualifiers = "xlarge")
public class SitzungslisteTest extends AppTest {

	private static final String BAU = "7. Sitzung des Bauausschusses - Sitzung mit Ortsbesichtigung";

	/**
	 * Text lookups search the whole window of the activity, not just one fragment.
	 */
	private View fenster() {
		return this.main.get().getWindow().getDecorView();
	}

	/** A finger held on the row: the long press, then the tap when it is lifted. */
	private void halte(String text) {
		View zeile = this.zeile(text);
		View liste = (View)zeile.getParent();
		// The offset of 20 puts the touch inside the row and off its edge. The row's left and top
		// are in the list's coordinates, which is why the events go to the list.
		float x = zeile.getLeft() + 20, y = zeile.getTop() + 20;
		long t = SystemClock.uptimeMillis();
		liste.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// One second of looper time is longer than the system long-press timeout, so the held
		// finger counts as a long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The up event keeps the down time t, so both events form one gesture.
		liste.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Runs the click that the lifted finger posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aboZeitraumGremienfilterUndFilterAufheben() {
		MainActivity a = this.richteEin("gast", "Besuch-2025");
		Mandant m = this.pm().getCurrentMandant();
		// no Gremium of her own and none subscribed: the hint leads to the subscription
		this.tippe(this.fenster(), "Keine abonnierten Gremien");
		Dialog abo = this.dialog();
		this.tippe(abo.getWindow().getDecorView(), "Ältestenrat");
		this.klicke(abo, DialogInterface.BUTTON_POSITIVE);
		// Only the tapped Gremium becomes subscribed. Gremium 10 stays unsubscribed.
		assertTrue(this.pm().getGremium(m, 12).isAbo());
		assertFalse(this.pm().getGremium(m, 10).isAbo());

		// the subscribed Gremium has no Sitzung: the hint leads to the time span, which reaches back to the past Sitzung
		this.tippe(this.fenster(), "Keine anstehenden Sitzungen");
		DatePickerDialog zeitraum = (DatePickerDialog)this.dialog();
		// One month back is far enough to include the past Sitzung 100.
		Calendar ab = Calendar.getInstance();
		ab.add(Calendar.MONTH, -1);
		zeitraum.updateDate(ab.get(Calendar.YEAR), ab.get(Calendar.MONTH), ab.get(Calendar.DAY_OF_MONTH));
		this.klicke(zeitraum, DialogInterface.BUTTON_POSITIVE);
		// The row can exist before loading ends, so the wait also needs the load to be finished.
		this.warte("vergangene Sitzung geladen", () -> (this.pm().getSitzung(m, 100) != null) && !this.app().isLoading());

		// all Gremien: coming and past Sitzungen in their groups, not synchronised (grey)
		((Spinner)a.findViewById(R.id.sitzungen_gremien)).setSelection(1);
		// Gives the list time to rebuild after the spinner change.
		this.laufe(400);
		assertNotNull(text(this.fenster(), "Kommende Sitzungen"));
		assertNotNull(text(this.fenster(), "Vergangene Sitzungen"));
		assertEquals(R.drawable.bullet_grey, this.bullet("11. Sitzung des Hauptausschusses - Ordentliche Sitzung mit Haushaltsberatung"));

		// a Parlament without Sitzungen as filter; the hint clears it
		Spinner mandanten = (Spinner)a.findViewById(R.id.main_mandanten);
		mandanten.setSelection(2);
		this.laufe(400);
		assertTrue(m.hasFilter());
		assertNull(text(this.fenster(), "Kommende Sitzungen"));
		this.tippe(this.fenster(), "Keine Sitzungen");
		this.laufe(400);
		assertFalse(m.hasFilter());
		// Clearing the filter also puts the Mandant spinner back on the account's own entry.
		assertEquals("Rathaus", mandanten.getSelectedItem().toString());
		assertNotNull(text(this.fenster(), BAU));
	}

	/** A subscribed Gremium she is no member of makes its Sitzung hers, and the Sitzung is loaded. */
	@Test
	public void abonniertesGremiumMachtSitzungZurEigenen() {
		this.richteEin("gast", "Besuch-2025");
		Sitzung bau = this.pm().getSitzung(this.pm().getCurrentMandant(), 102);
		this.tippe(this.fenster(), "Keine abonnierten Gremien");
		Dialog abo = this.dialog();
		this.tippe(abo.getWindow().getDecorView(), "Bauausschuss");
		this.klicke(abo, DialogInterface.BUTTON_POSITIVE);
		// Subscribing starts the download. The first document only has a link once it is loaded.
		this.warte("Dokumente geladen", () -> bau.getAlleDokumente().get(0).hasLink() && !this.app().isLoading());
		assertEquals(Sitzung.SyncStatus.SYNC, bau.getSyncStatus());
		assertNotNull(text(this.fenster(), "Kommende Sitzungen"));
		assertEquals(R.drawable.bullet_green, this.bullet(BAU));
	}

	@Test
	public void sitzungZumLadenUndZumEntfernenWaehlen() {
		MainActivity a = this.richteEin("emuster", "Rathaus-2025");
		Sitzung bau = this.pm().getSitzung(this.pm().getCurrentMandant(), 102);
		Dokument einladung = bau.getAlleDokumente().get(0);
		// her own Gremien are synchronised, but their documents are not loaded yet
		assertEquals(R.drawable.bullet_red, this.bullet(BAU));
		this.halte(BAU);
		// The long press switches the footer to edit mode.
		assertTrue(a.findViewById(R.id.sitzungen_footer_edit).isShown());
		a.findViewById(R.id.sitzungen_button_load).performClick();
		this.warte("Dokumente geladen", () -> einladung.hasLink() && !this.app().isLoading());
		// After loading, the normal footer is shown again.
		assertTrue(a.findViewById(R.id.sitzungen_footer).isShown());
		assertEquals(R.drawable.bullet_green, this.bullet(BAU));

		this.halte(BAU);
		a.findViewById(R.id.sitzungen_button_ignore).performClick();
		// Removing a meeting asks for confirmation first.
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(einladung.hasLink());
		assertEquals(Sitzung.SyncStatus.IGNORE, bau.getSyncStatus());
		assertEquals(R.drawable.bullet_grey, this.bullet(BAU));
		// the edit mode stays for further choices; a tap on a heading chooses nothing
		assertTrue(a.findViewById(R.id.sitzungen_footer_edit).isShown());
		this.tippe(this.fenster(), "Kommende Sitzungen");
		assertTrue(a.findViewById(R.id.sitzungen_footer_edit).isShown());
	}
}
