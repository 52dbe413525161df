/*
 * Checks the log and database views together with the release behaviour of the settings panel. The
 * test opens the settings, expects the test panel hidden and the log empty, then fills the log by
 * calling `Logger.innerLog` reflectively. Fresh `LogActivity` instances then show, copy, clear and
 * wrap the log. `DebugActivity` runs a valid and an invalid SQL query.
 */
package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.PopupMenu;

import de.lanrito.android.business.persistance.DebugActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

/** J25: log and database views; in this release build the settings panel that opens them stays hidden and nothing is logged. */
public class LogTest extends AppTest {

	@Test
	public void protokollUndDatenbankansicht() throws Exception {
		MainActivity main = this.richteEin("emuster", "Rathaus-2025");
		main.findViewById(R.id.main_btn_menue).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		// `findItem(4)` looks up the settings entry by menu item id.
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(4));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, main.findViewById(R.id.settings_common_res_test).getVisibility());
		// In a release build nothing is logged, so the log text is empty.
		assertEquals("", Logger.getInnerLog());

		// an entry as Logger.log keeps it in a debug build
		Method innerLog = Logger.class.getDeclaredMethod("innerLog", String.class, String.class, Throwable.class);
		// The private method is called directly, so entries are written regardless of build type.
		innerLog.setAccessible(true);
		innerLog.invoke(null, "de.lanrito.android.Test", "Eintrag", new IllegalStateException("kaputt"));
		LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
		TextView text = (TextView)log.findViewById(R.id.logText);
		// Only the last segment of the tag is shown, followed by the message and the exception's
		// text on the next line.
		assertTrue(text.getText().toString().contains(" Test: Eintrag\r\njava.lang.IllegalStateException: kaputt"));
		log.findViewById(R.id.copy).performClick();
		ClipboardManager cm = (ClipboardManager)log.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(text.getText().toString(), cm.getPrimaryClip().getItemAt(0).getText().toString());
		log.findViewById(R.id.delete).performClick();
		assertEquals("", text.getText().toString());
		// once the ring of 1000 lines has wrapped, the oldest line kept comes first
		for (int i = 0; i <= 1000; i++) {
			// This writes 1001 entries, 0 through 1000, and a ring of 1000 drops entry 0.
			innerLog.invoke(null, "Test", "Eintrag " + i, null);
		}
		// A new activity reads the log again rather than reusing the cleared view.
		log = Robolectric.buildActivity(LogActivity.class).setup().get();
		String[] zeilen = ((TextView)log.findViewById(R.id.logText)).getText().toString().split("\r\n");
		assertEquals(1000, zeilen.length);
		assertTrue(zeilen[0], zeilen[0].endsWith(" Test: Eintrag 1"));
		assertTrue(zeilen[999], zeilen[999].endsWith(" Test: Eintrag 1000"));

		DebugActivity db = Robolectric.buildActivity(DebugActivity.class).setup().get();
		ViewGroup v = (ViewGroup)((ViewGroup)db.findViewById(android.R.id.content)).getChildAt(0);
		// The result view sits inside the scroll view that is the third child of the layout.
		TextView ergebnis = (TextView)((ScrollView)v.getChildAt(2)).getChildAt(0);
		feld(v, "SQL").setText("SELECT mdname FROM r_md");
		text(v, "Ausführen").performClick();
		// The output lists the column name, one value per row and a row count line.
		assertEquals("mdname\nRathaus\n1 Zeile(n)", ergebnis.getText().toString());
		feld(v, "SQL").setText("SELECT x FROM r_md");
		text(v, "Ausführen").performClick();
		// A failing query shows "Fehler: " followed by the SQLite message.
		assertTrue(ergebnis.getText().toString().startsWith("Fehler: no such column: x"));
	}
}
