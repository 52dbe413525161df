package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import de.lanrito.android.business.Mandant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J1 and J2: licence on the first start, then the first server account is set up. */
public class StartTest extends AppTest {

	@Test
	public void ablehnenDerLizenzBeendetDieApp() {
		this.login = Robolectric.buildActivity(LoginActivity.class).setup();
		this.klicke(this.dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(this.login.get().isFinishing());
	}

	@Test
	public void ersterStartRichtetMandantEinUndLaedtSitzungen() {
		LoginActivity l = this.starteApp();
		assertFalse(l.isFinishing());
		assertEquals("Einrichten", ((Button)l.findViewById(R.id.login_button_login)).getText().toString());
		this.richteEin("emuster", "Rathaus-2025");
		Mandant m = this.pm().getMandanten().get(0);
		assertEquals(Mandant.ConnectStatus.OK, m.getConnectStatus());
		assertEquals(4, m.getServerVersion());
		// the licence stays accepted: the next start goes straight to the login of the account
		int dialoge = ShadowDialog.getShownDialogs().size();
		LoginActivity wieder = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(dialoge, ShadowDialog.getShownDialogs().size());
		assertEquals("Anmelden", ((Button)wieder.findViewById(R.id.login_button_login)).getText().toString());
	}

	/** A link opens the app before its data are loaded: the start waits for them without blocking the main thread. */
	@Test
	public void linkOhneKontoStartetEinrichtung() {
		RuntimeEnvironment.getApplication().getSharedPreferences("eula", Activity.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lanrito://mandant"));
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("lanrito://mandant", shadowOf(l).getNextStartedActivity().getDataString());
	}
}
