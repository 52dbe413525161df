package de.lanrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;

import de.lanrito.android.business.Mandant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J1 and J2: licence on the first start, then the first server account is set up. */
public class StartTest extends AppTest {

	@Test
	public void ablehnenDerLizenzBeendetDieApp() {
		// A first start with no stored state shows the licence dialog before anything else.
		this.login = Robolectric.buildActivity(LoginActivity.class).setup();
		this.klicke(this.dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(this.login.get().isFinishing());
	}

	@Test
	public void ersterStartRichtetMandantEinUndLaedtSitzungen() {
		LoginActivity l = this.starteApp();
		assertFalse(l.isFinishing());
		// With no account yet, the button sets one up instead of logging in.
		assertEquals("Einrichten", ((Button)l.findViewById(R.id.login_button_login)).getText().toString());
		this.richteEin("emuster", "Rathaus-2025");
		Mandant m = this.pm().getMandanten().get(0);
		assertEquals(Mandant.ConnectStatus.OK, m.getConnectStatus());
		// The server version is the one the stub server reports.
		assertEquals(4, m.getServerVersion());
		// the licence stays accepted: the next start goes straight to the login of the account
		int dialoge = ShadowDialog.getShownDialogs().size();
		LoginActivity wieder = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// No dialog is added, so the licence is not asked again.
		assertEquals(dialoge, ShadowDialog.getShownDialogs().size());
		assertEquals("Anmelden", ((Button)wieder.findViewById(R.id.login_button_login)).getText().toString());
	}
}
