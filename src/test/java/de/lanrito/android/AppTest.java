package de.lanrito.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.persistance.PersistanceManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.RatsServer;

/**
 * Base of the tests that run the app from its start (LoginActivity) against the server
 * replacement in stubs/server, started on a free port with a copy of its sample data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected RatsServer server;
	protected File daten;
	protected ActivityController<LoginActivity> login;
	protected ActivityController<MainActivity> main;

	@Before
	public void starteServer() throws IOException {
		this.daten = Files.createTempDirectory("ratsdaten").toFile();
		Path quelle = new File("stubs/server/data").toPath();
		try (Stream<Path> pfade = Files.walk(quelle)) {
			for (Path p : (Iterable<Path>)pfade::iterator) {
				Path ziel = this.daten.toPath().resolve(quelle.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(ziel);
				} else {
					Files.copy(p, ziel, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		this.server = RatsServer.start(0, this.daten);
	}

	/** The PersistanceManager is dropped, as at a new start of the process (TestLanritoApplication does so before each test). */
	protected void vergissPersistanceManager() throws ReflectiveOperationException {
		TestLanritoApplication.setze(PersistanceManager.class, "instance", null);
	}

	@After
	public void stoppeServer() {
		this.server.stop();
	}

	protected String serverAdresse() {
		return "127.0.0.1:" + this.server.getPort();
	}

	/** The page at the address exactly as the app hands it to the WebView, fetched with the app's session. */
	protected static String seite(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
		c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		assertEquals(url, 200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), UTF_8);
	}

	/** Runs the main looper, with time passing, until the condition holds (background threads answer meanwhile). */
	protected void warte(String was, BooleanSupplier bedingung) {
		long ende = System.currentTimeMillis() + 30000;
		while (!bedingung.getAsBoolean()) {
			assertTrue("Zeit abgelaufen: " + was, System.currentTimeMillis() < ende);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void laufe(int millis) {
		for (int i = 0; i < millis / 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	protected LanritoApplication app() {
		return (LanritoApplication)org.robolectric.RuntimeEnvironment.getApplication();
	}

	protected PersistanceManager pm() {
		return PersistanceManager.getInstance();
	}

	protected Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected void klicke(Dialog d, int button) {
		((AlertDialog)d).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first EditText (in view order) whose hint starts with the given text. */
	protected static EditText feld(View wurzel, String hinweis) {
		if ((wurzel instanceof EditText) && (((EditText)wurzel).getHint() != null) && ((EditText)wurzel).getHint().toString().startsWith(hinweis)) {
			return (EditText)wurzel;
		}
		for (int i = 0; (wurzel instanceof ViewGroup) && (i < ((ViewGroup)wurzel).getChildCount()); i++) {
			EditText e = feld(((ViewGroup)wurzel).getChildAt(i), hinweis);
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	/** The first view (in view order, depth first) of the given class. */
	protected static <T extends View> T finde(View wurzel, Class<T> klasse) {
		if (klasse.isInstance(wurzel)) {
			return klasse.cast(wurzel);
		}
		for (int i = 0; (wurzel instanceof ViewGroup) && (i < ((ViewGroup)wurzel).getChildCount()); i++) {
			T v = finde(((ViewGroup)wurzel).getChildAt(i), klasse);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** The first view (in view order) that shows exactly the given text. */
	protected static TextView text(View wurzel, String text) {
		if ((wurzel instanceof TextView) && text.equals(((TextView)wurzel).getText().toString()) && wurzel.isShown()) {
			return (TextView)wurzel;
		}
		for (int i = 0; (wurzel instanceof ViewGroup) && (i < ((ViewGroup)wurzel).getChildCount()); i++) {
			TextView t = text(((ViewGroup)wurzel).getChildAt(i), text);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** Taps the list row (on screen, under the given root) that shows exactly the given text. */
	protected void tippe(View wurzel, String text) {
		View zeile = text(wurzel, text);
		assertNotNull(text, zeile);
		while (!(zeile.getParent() instanceof AbsListView)) {
			zeile = (View)zeile.getParent();
		}
		AbsListView liste = (AbsListView)zeile.getParent();
		int position = liste.getPositionForView(zeile);
		liste.performItemClick(zeile, position, liste.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row of the meeting list (on screen) that shows exactly the given text. */
	protected View zeile(String text) {
		View zeile = text(this.main.get().getWindow().getDecorView(), text);
		assertNotNull(text, zeile);
		while (!(zeile.getParent() instanceof ListView)) {
			zeile = (View)zeile.getParent();
		}
		return zeile;
	}

	/** The number that a count query on the app's database gives. */
	protected int zahl(String sql) {
		try (Cursor c = this.pm().query(sql)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/** The drawable of the status bullet in the meeting list's row with the given text. */
	protected int bullet(String text) {
		return shadowOf(this.zeile(text).findViewById(R.id.sitzung_status_image).getBackground()).getCreatedFromResId();
	}

	/** Starts the app as Android does: LanritoApplication, then LoginActivity; the licence is accepted. */
	protected LoginActivity starteApp() {
		this.login = Robolectric.buildActivity(LoginActivity.class).setup();
		this.warte("App initialisiert", () -> this.app().isInitialized() && this.pm().isDataLoaded());
		Dialog eula = this.dialog();
		if ((eula != null) && eula.isShowing()) {
			this.klicke(eula, DialogInterface.BUTTON_POSITIVE);
		}
		return this.login.get();
	}

	/** Clicks the login screen's button and starts the MainActivity that it asks for. */
	protected MainActivity starteMain() {
		Button knopf = (Button)this.login.get().findViewById(R.id.login_button_login);
		knopf.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(this.login.get()).getNextStartedActivity();
		assertNotNull("MainActivity gestartet", intent);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		this.main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return this.main.get();
	}

	/** Leaves MainActivity, as the back key does, and shows the login screen again. */
	protected LoginActivity zurueckZurAnmeldung() {
		this.main.pause().stop().destroy();
		this.login.pause().stop().restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		return this.login.get();
	}

	/** Fills the account dialog (a new Mandant or its access data) and confirms it. */
	protected void fuelleMandantDialog(String kennung, String nachname, String kennwort) {
		Dialog d = this.dialog();
		View v = d.findViewById(android.R.id.custom);
		feld(v, "Bezeichnung").setText("Rathaus");
		feld(v, "Serveradresse").setText(this.serverAdresse());
		for (View c : new View[] { text(v, "Sichere Verbindung (https)") }) {
			((CheckBox)c).setChecked(false);
		}
		feld(v, "Benutzerkennung").setText(kennung);
		feld(v, "Nachname").setText(nachname);
		feld(v, "Kennwort").setText(kennwort);
		this.klicke(d, DialogInterface.BUTTON_POSITIVE);
	}

	/** A new user's first start: licence, "Einrichten", account set-up; waits until the meetings are loaded. */
	protected MainActivity richteEin(String kennung, String kennwort) {
		this.starteApp();
		this.starteMain();
		this.fuelleMandantDialog(kennung, "", kennwort);
		this.warte("Mandant gespeichert", () -> this.pm().getMandanten().size() == 1);
		Mandant m = this.pm().getMandanten().get(0);
		this.warte("Sitzungen geladen", () -> !this.pm().getSitzungen(m).isEmpty() && !this.app().isLoading());
		return this.main.get();
	}
}
