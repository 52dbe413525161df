package de.lanrito.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.RatsServer;

/** Helpers of the tests of accounts, login, second factor, password and sync (J1-J7). */
public abstract class KontoTest extends AppTest {

	/** Title and message (or the form's hint) of the latest dialog. */
	protected String titel() {
		return String.valueOf(shadowOf((AlertDialog)this.dialog()).getTitle());
	}

	protected String text() {
		View v = this.dialog().findViewById(android.R.id.custom);
		// A form dialog puts its hint text in the first TextView of the first group inside the
		// custom view. Any other dialog falls back to the plain message.
		if ((v instanceof ViewGroup) && (((ViewGroup)v).getChildCount() > 0) && (((ViewGroup)((ViewGroup)v).getChildAt(0)).getChildAt(0) instanceof TextView)) {
			return ((TextView)((ViewGroup)((ViewGroup)v).getChildAt(0)).getChildAt(0)).getText().toString();
		}
		return String.valueOf(shadowOf((AlertDialog)this.dialog()).getMessage());
	}

	/** Waits for a new dialog whose title starts with the given text. */
	protected Dialog warteAufDialog(String titel) {
		Dialog alt = this.dialog();
		// Comparing with the dialog seen before ensures a new one. startsWith allows suffixes such
		// as " - Rathaus".
		this.warte(titel, () -> (this.dialog() != alt) && this.dialog().isShowing() && this.titel().startsWith(titel));
		return this.dialog();
	}

	/** Fills the form of the latest dialog (hints and texts in turn) and confirms it. */
	protected void fuelle(String... hinweisUndText) {
		View v = this.dialog().findViewById(android.R.id.custom);
		for (int i = 0; i < hinweisUndText.length; i += 2) {
			// Arguments come in hint/text pairs. An odd count throws on the last index.
			feld(v, hinweisUndText[i]).setText(hinweisUndText[i + 1]);
		}
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/** Changes the server's accounts file (konten.xml). */
	protected void konten(String alt, String neu) throws Exception {
		File f = new File(this.daten, "konten.xml");
		// replace changes every match. If alt is absent, the file is written back unchanged and
		// nothing fails.
		Files.writeString(f.toPath(), Files.readString(f.toPath()).replace(alt, neu));
	}

	/** Restarts the server on its port: its sessions are gone. */
	protected void neueSitzung() throws Exception {
		int port = this.server.getPort();
		this.server.stop();
		// The same port keeps the address stored in the Mandant valid.
		this.server = RatsServer.start(port, this.daten);
	}

	/** The current TOTP code of mmeier's authenticator. */
	protected static String totp() throws Exception {
		Method m = RatsServer.class.getDeclaredMethod("totp", String.class, long.class);
		m.setAccessible(true);
		// The counter is milliseconds divided by 30000, so the code changes every 30 seconds.
		return (String)m.invoke(null, "JBSWY3DPEHPK3PXP", System.currentTimeMillis() / 30000);
	}

	protected void menue(String eintrag) {
		this.main.get().findViewById(R.id.main_btn_menue).performClick();
		Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		for (int i = 0; i < menu.size(); i++) {
			// No break: every item with this title is clicked, and an unknown title clicks
			// nothing.
			if (menu.getItem(i).getTitle().toString().equals(eintrag)) {
				shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
