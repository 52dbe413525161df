/*
 * Drives the forum part of the notes dialog through helpers of `NotizenBasis`. Views returned by
 * `klickeZeile` and `knopf` become the root for the next lookups. Each test checks the visible
 * lists, and two of them also check the note text on the server returned by `serverNotizen`.
 * Server data is loaded asynchronously, so each test waits on a condition before its first
 * assertions.
 */
package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.lanrito.android.business.Notiz;
import de.lanrito.android.gui.NotesDialog;

import java.util.List;

import org.junit.Test;

/** J18: a forum thread read and answered, its participants filtered, moved and sent. */
public class ForumTest extends NotizenBasis {

	@Test
	public void beitragLesenUndBeantworten() throws Exception {
		// The thread shows two entries, the question and one answer.
		View d = this.klickeZeile(this.oeffneNotizen(), "Rückfrage zur Haushaltssatzung");
		assertEquals("Forum", ((TextView)d.findViewById(R.id.notes_main_title)).getText().toString());
		assertEquals(2, ((ListView)d.findViewById(R.id.forum_list)).getCount());
		d = this.klickeZeile(d, "AW: Rückfrage");
		// The answer is shown in the read-only text view, not the editable one.
		assertEquals("Ja, laut Kämmerei mit 2,1 Mio. Euro.", ((TextView)d.findViewById(R.id.note_edit_text_disabled)).getText().toString());

		// Going back to the thread and replying pre-fills the subject with "AW: " before the
		// thread title.
		d = this.knopf(this.knopf(d, R.id.notes_btn_back), R.id.forum_btn_reply);
		assertEquals("AW: Rückfrage zur Haushaltssatzung", ((EditText)d.findViewById(R.id.note_edit_subject)).getText().toString());
		((EditText)d.findViewById(R.id.note_edit_text)).setText("Danke, damit ist die Frage geklärt.");
		d = this.knopf(d, R.id.note_btn_send);
		// The wait keeps reading this list object and needs two children, each online and no
		// longer uploading.
		List<Notiz> antworten = this.pm().getOnlineNotiz(this.m, 900).getSortedChildren();
		this.warte("beantwortet", () -> antworten.stream().allMatch(n -> n.isOnlineNotiz() && !n.isUploading()) && (antworten.size() == 2));
		assertEquals(3, ((ListView)this.notizDialog().findViewById(R.id.forum_list)).getCount());
		// The second sorted child is the new reply, and on the server both its parent and root
		// number must be 900.
		assertTrue(this.serverNotizen().contains("lfdnr=\"" + antworten.get(1).getLfdnr() + "\" plfdnr=\"900\" rlfdnr=\"900\""));
	}

	/** Max Meier takes part (Fraktion B); the account Gabi Gast (no Fraktion) can be added. */
	@Test
	public void beteiligteFilternVerschiebenSenden() throws Exception {
		View d = this.knopf(this.klickeZeile(this.oeffneNotizen(), "Rückfrage zur Haushaltssatzung"), R.id.forum_btn_people);
		ListView beteiligt = d.findViewById(R.id.forum_people_assigned), andere = d.findViewById(R.id.forum_people_unassigned);
		// An unassigned count of 1 marks the end of loading, since the lists start empty.
		this.warte("Beteiligte geladen", () -> andere.getCount() == 1);
		assertEquals(1, beteiligt.getCount());
		Spinner gruppe = d.findViewById(R.id.forum_people_filter_group);
		// Entry 1 of the group filter is Fraktion B, and Gabi Gast, who has no Fraktion, drops out
		// under it.
		assertTrue(gruppe.getItemAtPosition(1).toString().endsWith("Fraktion B"));
		gruppe.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, andere.getCount());
		gruppe.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		EditText filter = d.findViewById(R.id.forum_people_filter_unassigned);
		// The name filter ignores case: "mei" finds nobody among the unassigned because Meier is
		// already assigned, while "GAS" finds Gast.
		filter.setText("mei");
		assertEquals(0, andere.getCount());
		filter.setText("GAS");
		assertEquals(1, andere.getCount());

		this.klickeZeile(andere, "Gast, Gabi");
		this.knopf(d, R.id.forum_people_btn_left);
		assertEquals(2, beteiligt.getCount());
		this.knopf(d, R.id.forum_people_btn_send);
		// Sending writes participant numbers 2 and 3 to the server note.
		this.warte("gesendet", () -> this.serverNotizen().contains("beteiligt=\"2,3\""));
	}

	/** A participant who has read the thread stays; moving back and forth sends nothing; an error reply leads back to the forum. */
	@Test
	public void gelesenBleibtHinUndHerSendetNichtsFehlerFuehrtZurueck() throws Exception {
		View d = this.klickeZeile(this.oeffneNotizen(), "Rückfrage zur Haushaltssatzung");
		// Marking note 900 deleted on the server makes the participants view fall back to the
		// forum list.
		this.aendereServer("notizen.xml", " lfdnr=\"900\"", " geloescht=\"1\" lfdnr=\"900\"");
		this.knopf(d, R.id.forum_btn_people);
		this.warte("zurück im Forum", () -> NotesDialog.getDisplayState() == NotesDialog.DisplayState.FORUMLISTE);

		// Restores the note, so the participants view opens normally.
		this.aendereServer("notizen.xml", " geloescht=\"1\" lfdnr=\"900\"", " lfdnr=\"900\"");
		d = this.knopf(d, R.id.forum_btn_people);
		ListView beteiligt = d.findViewById(R.id.forum_people_assigned), andere = d.findViewById(R.id.forum_people_unassigned);
		this.warte("Beteiligte geladen", () -> andere.getCount() == 1);
		this.knopf(d, R.id.forum_people_btn_all_left);
		// Moving everyone back out leaves Meier, since a participant who has read the thread
		// cannot be removed.
		assertEquals(2, beteiligt.getCount());
		this.knopf(d, R.id.forum_people_btn_all_right);
		assertEquals(1, beteiligt.getCount());
		assertTrue(enthaelt(zeile(beteiligt, "Meier"), "Meier"));
		// Since the final assignment equals the starting one, sending must leave the server notes
		// text unchanged even after a second of run time.
		String vorher = this.serverNotizen();
		this.knopf(d, R.id.forum_people_btn_send);
		this.laufe(1000);
		assertEquals(vorher, this.serverNotizen());
	}
}
