package de.lanrito.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Notiz;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Notes and forum tests: the sample forum is moved to TOP 2 of the coming Hauptausschuss meeting, which a new user loads. */
public abstract class NotizenBasis extends AppTest {

	protected Mandant m;

	protected String serverNotizen() {
		try {
			return Files.readString(this.daten.toPath().resolve("notizen.xml"));
		} catch (IOException e) {
			// Rethrown unchecked so it can be used inside wait lambdas.
			throw new AssertionError(e);
		}
	}

	/** Replaces text in a file of the server's data, as another user's action would. */
	protected void aendereServer(String datei, String alt, String neu) throws IOException {
		Path p = this.daten.toPath().resolve(datei);
		Files.writeString(p, Files.readString(p).replace(alt, neu));
	}

	/** Erika Muster's first start (server API 6: forums), up to the meeting whose row starts with the text and its loaded forum. */
	protected View oeffneSitzung(String sitzung) throws IOException {
		// Must run before richteEin, so the first login already sees API level 6.
		this.aendereServer("stammdaten.xml", "apiLevel=\"5\"", "apiLevel=\"6\"");
		// Moves forum 900 to the agenda item opened later; it must happen before the first sync
		// loads it.
		this.aendereServer("notizen.xml", "klfdnr=\"2001\"", "klfdnr=\"2012\"");
		this.richteEin("emuster", "Rathaus-2025");
		this.m = this.pm().getMandanten().get(0);
		// getOnlineNotiz is null until the forum arrives, hence the check before hasChildren.
		this.warte("Forum geladen", () -> (this.pm().getOnlineNotiz(this.m, 900) != null) && this.pm().getOnlineNotiz(this.m, 900).hasChildren());
		this.klickeZeile(this.main.get().getWindow().getDecorView(), sitzung);
		return this.main.get().getWindow().getDecorView();
	}

	/** The agenda item "Haushaltssatzung 2026" and its notes dialog. */
	protected View oeffneNotizen() throws IOException {
		this.klickeZeile(this.oeffneSitzung("12. Sitzung des Hauptausschusses"), "Haushaltssatzung 2026: Stellungnahme");
		return this.knopf(this.main.get().getWindow().getDecorView(), R.id.main_btn_notizen);
	}

	/** Clicks a view and returns the notes dialog's view. */
	protected View knopf(View wurzel, int id) {
		wurzel.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return this.notizDialog();
	}

	protected View notizDialog() {
		// Null while no notes dialog is open.
		return (this.main.get().getNotesDialog() != null) ? this.main.get().getNotesDialog().getDialog().getWindow().getDecorView() : null;
	}

	protected static void schreibe(View d, String betreff, String text) {
		((EditText)d.findViewById(R.id.note_edit_subject)).setText(betreff);
		((EditText)d.findViewById(R.id.note_edit_text)).setText(text);
	}

	/** The note of the current notes list with this subject. */
	protected Notiz notiz(String betreff) {
		// The first note with exactly this subject, or null. A note without a subject never
		// matches a null betreff.
		return this.pm().getCurrentNotes().stream().filter(n -> betreff.equals(n.getBetreff())).findFirst().orElse(null);
	}

	/** Taps the row of a shown list whose view holds a text that starts so, as far down as the list goes. */
	protected View klickeZeile(View wurzel, String text) {
		View z = zeile(wurzel, text);
		// zeile stores the list and position in tags under these ids; here they are only reused as
		// tag keys.
		ListView l = (ListView)z.getTag(R.id.note);
		int pos = (Integer)z.getTag(R.id.note_list);
		l.performItemClick(z, pos, l.getItemIdAtPosition(pos));
		shadowOf(Looper.getMainLooper()).idle();
		return this.notizDialog();
	}

	/** The row view (as its list's adapter makes it) that holds a text that starts so. */
	protected static View zeile(View wurzel, String text) {
		for (ListView l : listen(wurzel)) {
			for (int pos = 0; pos < l.getCount(); pos++) {
				// With no view to reuse, the adapter builds each row anew, so rows below the
				// visible area are found too. The returned view is not the one on screen.
				View z = l.getAdapter().getView(pos, null, l);
				if (enthaelt(z, text)) {
					z.setTag(R.id.note, l);
					z.setTag(R.id.note_list, pos);
					return z;
				}
			}
		}
		// No matching row in any shown list fails with the searched text.
		throw new AssertionError(text);
	}

	protected static boolean enthaelt(View v, String text) {
		// A prefix match; the first row in list order wins.
		if ((v instanceof TextView) && ((TextView)v).getText().toString().startsWith(text)) {
			return true;
		}
		for (int i = 0; (v instanceof ViewGroup) && (i < ((ViewGroup)v).getChildCount()); i++) {
			if (enthaelt(((ViewGroup)v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private static List<ListView> listen(View v) {
		List<ListView> l = new ArrayList<>();
		// Hidden lists, such as those of fragments that are not shown, are left out.
		if ((v instanceof ListView) && v.isShown()) {
			l.add((ListView)v);
		}
		for (int i = 0; (v instanceof ViewGroup) && (i < ((ViewGroup)v).getChildCount()); i++) {
			l.addAll(listen(((ViewGroup)v).getChildAt(i)));
		}
		return l;
	}
}
