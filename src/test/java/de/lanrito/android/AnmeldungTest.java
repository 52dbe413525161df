/*
 * Robolectric tests that drive the app from LoginActivity: opening a link, failed account set-up,
 * adding a second account, logging in after a password change, and logging off after idle time.
 * Each test builds its activities itself and waits on the main looper through inherited helpers,
 * so the steps run in the order a user would take them. The assertions check both the dialogs
 * shown and what PersistanceManager has stored.
 */
package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import de.lanrito.android.business.Mandant;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1-J4: start with a link, account set-up and its errors, login, automatic log-off. */
public class AnmeldungTest extends KontoTest {

	@Test
	public void linkOeffnetEinrichtungUndLizenzBleibtAngenommen() {
		this.login = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("lanrito://mandant"))).setup();
		this.warte("App initialisiert", () -> this.app().isInitialized() && this.pm().isDataLoaded());
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent i = shadowOf(this.login.get()).getNextStartedActivity();
		assertEquals(Uri.parse("lanrito://mandant"), i.getData());
		this.main = Robolectric.buildActivity(MainActivity.class, i).setup();
		assertEquals("Mandant einrichten", this.titel());
		// A second, plain start checks that the accepted licence dialog is not shown again.
		this.login = Robolectric.buildActivity(LoginActivity.class).setup();
		assertFalse(this.titel().startsWith("Endnutzer") && this.dialog().isShowing());
	}

	@Test
	public void falscheZugangsdatenWerdenGemeldetOhneZuSpeichern() throws Exception {
		// A local server on a free port (port 0) answers every request with 404 and no body. It
		// stands for a host that can be reached but does not answer like the app's server.
		HttpServer fremd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fremd.createContext("/", x -> {
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		fremd.start();
		this.starteApp();
		this.starteMain();
		// A wrong password comes first. The same dialog is then corrected one field at a time, and
		// each attempt must produce its own error text.
		this.fuelleMandantDialog("emuster", "", "falsch");
		this.warteAufDialog("Einrichtung fehlgeschlagen");
		assertTrue(this.text().startsWith("Die Anmeldung ist fehlgeschlagen."));
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		this.fuelle("Serveradresse", "127.0.0.1:" + fremd.getAddress().getPort() + "/", "Kennwort", "Rathaus-2025");
		this.warteAufDialog("Einrichtung fehlgeschlagen");
		assertEquals("Der Server ist nicht erreichbar.", this.text());
		this.klicke(this.dialog(), DialogInterface.BUTTON_POSITIVE);
		// The .invalid top-level domain never resolves, which produces the unknown-server message.
		this.fuelle("Serveradresse", "rathaus.invalid/");
		this.warteAufDialog("Einrichtung fehlgeschlagen");
		assertEquals("Der Server ist unbekannt.", this.text());
		// None of the three failed attempts may leave a Mandant stored.
		assertEquals(0, this.pm().getMandanten().size());
		fremd.stop(0);
	}

	@Test
	public void weitererMandant() {
		this.richteEin("emuster", "Rathaus-2025");
		this.menue("Mandant hinzufügen");
		// The second account is identified by first and last name rather than by an id, and it
		// must not become the standard account.
		this.fuelleMandantDialog("Erika", "Muster", "Rathaus-2025");
		this.warte("zweiter Mandant", () -> this.pm().getMandanten().size() == 2);
		Mandant m = this.pm().getMandanten().get(1);
		assertFalse(m.isStandard());
		this.warte("Sitzungen geladen", () -> !this.pm().getSitzungen(m).isEmpty() && !this.app().isLoading());
		assertEquals(Mandant.ConnectStatus.OK, m.getConnectStatus());
	}

	@Test
	public void anmeldungMitKennungUndGeaendertemKennwort() throws Exception {
		this.richteEin("emuster", "Rathaus-2025");
		LoginActivity l = this.zurueckZurAnmeldung();
		assertEquals("emuster", ((EditText)l.findViewById(R.id.login_input_userid)).getText().toString());
		((EditText)l.findViewById(R.id.login_input_password)).setText("Neu-2025!");
		// The first click with the new password fails. After the konten call, the same click
		// reaches MainActivity and the new password is stored on the standard Mandant.
		l.findViewById(R.id.login_button_login).performClick();
		this.warteAufDialog("Anmeldung - Rathaus");
		assertEquals("Anmeldevorgang war nicht erfolgreich!", this.text());
		this.konten("Rathaus-2025", "Neu-2025!");
		l.findViewById(R.id.login_button_login).performClick();
		this.warte("MainActivity", () -> shadowOf(l).peekNextStartedActivity() != null);
		assertEquals("Neu-2025!", this.pm().getStandardMandant().getPwd());
	}

	@Test
	public void anmeldungMitNamenUndAbmeldungNachZeitablauf() throws Exception {
		this.starteApp();
		this.starteMain();
		this.fuelleMandantDialog("Erika", "Muster", "Rathaus-2025");
		this.warte("Mandant gespeichert", () -> this.pm().getMandanten().size() == 1);
		LoginActivity l = this.zurueckZurAnmeldung();
		assertEquals("Erika", ((EditText)l.findViewById(R.id.login_input_vname)).getText().toString());
		((EditText)l.findViewById(R.id.login_input_password)).setText("Rathaus-2025");
		this.starteMain();
		// A timeout of 5 plus a fresh user interaction must survive 2.2 s of looper time without
		// logging off.
		this.app().setLogoffTimeout(5);
		this.main.get().onUserInteraction();
		this.laufe(2200);
		assertFalse(this.main.get().isFinishing());
		// the user has not touched the screen for six minutes
		Field f = LanritoApplication.class.getDeclaredField("lastUserAction");
		// The field is private, so reflection moves the last action 360000 ms into the past,
		// simulating idle time without waiting for it.
		f.setAccessible(true);
		f.setLong(this.app(), System.currentTimeMillis() - 6 * 60000);
		this.laufe(2200);
		// At the next check MainActivity finishes. The login screen then shows its login button
		// again with the password field cleared.
		assertTrue(this.main.get().isFinishing());
		assertEquals("Anmelden", ((Button)this.zurueckZurAnmeldung().findViewById(R.id.login_button_login)).getText().toString());
		assertEquals("", ((EditText)l.findViewById(R.id.login_input_password)).getText().toString());
	}
}
