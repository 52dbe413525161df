/*
 * Tests the web view of MainActivity with the server's page for the current meeting.
 * internetseiten opens the head menu, picks item 3 and runs the main looper so the page load
 * starts, then returns the WebView's shadow. One test follows a single flow: the page URL and its
 * rendered meeting name, history via back, forward and reload, a download with the session cookie,
 * a mailto link split into a send intent, and a web URL that is used for the next opening only.
 */
package de.lanrito.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import de.lanrito.android.business.Sitzung;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

/** J22: the server's page of the current meeting with the app's session; back, forward, reload, a download, a mail link. */
public class WebTest extends AppTest {

	private ShadowWebView internetseiten(MainActivity main) {
		main.findViewById(R.id.main_btn_menue).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		// The popup is not clicked in Robolectric; its item listener is called directly with the
		// item of id 3.
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(3));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((WebView)main.findViewById(R.id.webview));
	}

	@Test
	public void sitzungsseiteMitSitzungDerApp() throws Exception {
		MainActivity main = this.richteEin("emuster", "Rathaus-2025");
		Sitzung s = this.pm().getSitzungen(this.pm().getCurrentMandant()).get(0);
		this.pm().setCurrentSitzung(s);
		ShadowWebView sw = this.internetseiten(main);
		WebView w = (WebView)main.findViewById(R.id.webview);
		String url = sw.getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://" + this.serverAdresse()) && url.endsWith("/to010?mtyp=2&SILFDNR=" + s.getLfdnr()));
		// the WebView gets the page with the cookies that the app handed over
		assertTrue(seite(url).contains("<h1>" + s.getName() + "</h1>"));

		// a link followed in the page, then back, forward and reload through the head buttons
		WebViewClient client = sw.getWebViewClient();
		assertFalse(main.getWebBackButton().isEnabled());
		// No real navigation takes place, so two history entries are pushed and onPageFinished is
		// called by hand; the buttons are expected to follow the history after each finished page.
		sw.pushEntryToHistory(url);
		sw.pushEntryToHistory(url + "#top");
		client.onPageFinished(w, url + "#top");
		assertTrue(main.getWebBackButton().isEnabled());
		main.getWebBackButton().performClick();
		client.onPageFinished(w, url);
		assertTrue(main.getWebForwardButton().isEnabled());
		main.getWebForwardButton().performClick();
		main.getReloadButton().performClick();
		// During a reload the progress button is visible, and the reload button returns once the
		// page is finished.
		assertEquals(View.VISIBLE, main.getProgressButton().getVisibility());
		client.onPageFinished(w, url + "#top");
		assertEquals(View.VISIBLE, main.getReloadButton().getVisibility());
		// Each head button must reach the WebView exactly once.
		assertArrayEquals(new int[] { 1, 1, 1 }, new int[] { sw.getGoBackInvocations(), sw.getGoForwardInvocations(), sw.getReloadInvocations() });

		// The file name in the Content-Disposition contains "../", and the request title is
		// expected to be "einladung.pdf", without the path part.
		sw.getDownloadListener().onDownloadStart(url, "", "attachment; filename=\"../einladung.pdf\"", "application/pdf", 100);
		DownloadManager.Request r = shadowOf((DownloadManager)main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(this.pm().getCurrentDownload());
		assertEquals("einladung.pdf", shadowOf(r).getTitle());
		// The download carries the same Cookie header that CookieManager holds for the page, so
		// the server sees the app's session.
		assertTrue(shadowOf(r).getRequestHeaders().contains(new Pair<>("Cookie", CookieManager.getInstance().getCookie(url))));

		assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(w, "mailto:rat@example.org?subject=Frage%20zur%20Sitzung&cc=kaemmerei@stadt.example&bcc=archiv@stadt.example"));
		Intent mail = shadowOf(main).getNextStartedActivity();
		// Other activities started earlier are skipped until the send intent appears.
		while (!Intent.ACTION_SEND.equals(mail.getAction())) {
			mail = shadowOf(main).getNextStartedActivity();
		}
		assertArrayEquals(new String[] { "rat@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The %20 escapes in the subject are decoded, and cc and bcc become their own array
		// extras.
		assertEquals("Frage zur Sitzung", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[] { "kaemmerei@stadt.example" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertArrayEquals(new String[] { "archiv@stadt.example" }, mail.getStringArrayExtra(Intent.EXTRA_BCC));

		// a given link (e.g. an online search hit) is opened once
		this.pm().setCurrentWebUrl("to010?SILFDNR=102");
		// The given link gets mtyp=2 appended; the second opening falls back to the current
		// Sitzung, so the given link is used once.
		assertTrue(this.internetseiten(main).getLastLoadedUrl().endsWith("/to010?SILFDNR=102&mtyp=2"));
		assertTrue(this.internetseiten(main).getLastLoadedUrl().endsWith("/to010?mtyp=2&SILFDNR=" + s.getLfdnr()));
	}
}
