/*
 * Shows the current Mandant's web pages in a WebView inside MainActivity, signed in with the
 * session cookies of that Mandant's HttpClient. onCreateView connects the activity's back, forward
 * and reload buttons to the WebView, copies the cookies, and picks the first page: a pending web
 * URL, else the current Sitzung's page, else the base URL. Links outside baseUrl are handed to
 * other apps, and getMailIntent turns mailto links into a send intent. A download is held in the
 * requests map under a permission request ID and is only enqueued once onPermissionRequestResult
 * reports that storage access was granted.
 */
package de.lanrito.android.gui;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cz.msebera.android.httpclient.cookie.Cookie;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.Logger;
import de.lanrito.android.MainActivity;
import de.lanrito.android.R;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Sitzung;
import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.utils.StringUtils;
import de.lanrito.android.net.HttpClient;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebFragment extends Fragment implements MainActivity.OnRequestPermissionsResultListener {

	private WebView webview;
	private CookieManager cookieManager = CookieManager.getInstance();
	private MainActivity activity;
	/**
	 * Downloads waiting for the storage permission, keyed by the ID passed to
	 * checkAndRequestPermission, so the later result can find its request.
	 */
	private HashMap<Integer, DownloadRequest> requests = new HashMap<Integer, DownloadRequest>();
	/**
	 * Set in onCreateView from the HttpClient; it decides which links stay in the WebView and
	 * which site's cookies a download sends.
	 */
	private String baseUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View layout = inflater.inflate(R.layout.webview, container, false);
		
		webview = (WebView) layout.findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		
		webSettings.setUserAgentString(LanritoApplication.getUserAgentWebview());

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pages under the Mandant's base URL fall through to the default handling, so the
				// WebView loads them itself.
				if (url.startsWith(baseUrl)) {
					return super.shouldOverrideUrlLoading(view, url);
				}
				// Any other URL goes to another app, either as a mail intent or as an ACTION_VIEW
				// of the raw URL.
				Intent i = null;
				if (url.startsWith("mailto:")) {
					i = getMailIntent(url);
				} else {
					i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
				}				
				// startActivity throws when no app can handle the intent; the error is only
				// logged, and true is still returned so the WebView never loads the outside URL.
				try {
					startActivity(i);
				} catch (Exception ex) {
					Logger.log(WebFragment.class.getName(), "FEHLER", ex);
				}
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// The enabled state is set on both the button container and its first child so the
				// shown icon follows the history state.
				activity.getWebBackButton().setEnabled(webview.canGoBack());
				activity.getWebBackButton().getChildAt(0).setEnabled(webview.canGoBack());

				activity.getWebForwardButton().setEnabled(webview.canGoForward());
				activity.getWebForwardButton().getChildAt(0).setEnabled(webview.canGoForward());
				
				// Undoes the swap made by the reload button once the page has loaded.
				activity.getReloadButton().setVisibility(View.VISIBLE);
				activity.getProgressButton().setVisibility(View.GONE);
				
				activity.setHeadTitle(view.getTitle(), null);
			}
		});
		
		webview.setDownloadListener(new DownloadListener() {			
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				
				Uri uri = Uri.parse(url);
				String filename = null;
				// Picks the name in order: a quoted filename in Content-Disposition, then
				// "Dokument.pdf" for a PDF MIME type, then the URL's last path segment. For
				// example, attachment; filename="Bericht.pdf" gives Bericht.pdf.
				if (StringUtils.isEmpty(contentDisposition)) {
					filename = uri.getLastPathSegment();
				} else {
					Matcher m = Pattern.compile("filename=\"([^\"]+)\"").matcher(contentDisposition);
					if (m.find()) {
						filename = m.group(1);
					} else if (mimeType.contains("pdf")) {
						filename = "Dokument.pdf";
					} else {
						filename = uri.getLastPathSegment();
					}
				}
				// Strips any directory part so the name cannot leave the LANRITO download folder;
				// may still be null when the URL has no path segment.
				filename = getFileName(filename);
								
				// The file is saved under Downloads/LANRITO with a notification that stays after
				// completion.
				DownloadManager.Request request = new DownloadManager.Request(uri);
				request.setTitle(filename);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "LANRITO/" + filename);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.addRequestHeader("User-Agent", LanritoApplication.getUserAgentWebview());
				// Sends the WebView's cookies for the base URL, so the download runs in the same
				// session as the page.
				request.addRequestHeader("Cookie", cookieManager.getCookie(baseUrl));
				
				// Download wird erst gestartet, wenn die Speicher-Berechtigung erteilt wurde
				int requestId = activity.getPermissionRequestID();
				// The PDF flag comes from the name's suffix, and a null name counts as not a PDF.
				requests.put(requestId, new DownloadRequest(request, filename != null && filename.endsWith(".pdf")));
				
				activity.checkAndRequestPermission(WebFragment.this, requestId, 
						Manifest.permission.WRITE_EXTERNAL_STORAGE, 
						"Um Dateien herunterladen zu können, benötigt die LANRITO-App die Berechtigung, diese " +
						"im externen Speicher abzulegen.");				
			}
		});
		
		// Both history buttons start disabled, and onPageFinished enables them once there is
		// history.
		activity.getWebBackButton().setEnabled(false);
		activity.getWebBackButton().getChildAt(0).setEnabled(false);
		
		activity.getWebBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				webview.goBack();
			}
		});
		
		activity.getWebForwardButton().setEnabled(false);
		activity.getWebForwardButton().getChildAt(0).setEnabled(false);
		
		activity.getWebForwardButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				webview.goForward();
			}
		});
		
		activity.getReloadButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Shows the progress indicator in place of the reload button until onPageFinished
				// swaps them back.
				activity.getReloadButton().setVisibility(View.GONE);
				activity.getProgressButton().setVisibility(View.VISIBLE);
				webview.reload();
			}
		});
		
		activity.setWebButtonsVisible();
		
		// Without a current Mandant or an HttpClient for it, no page is loaded and baseUrl stays
		// null.
		Mandant m = PersistanceManager.getInstance().getCurrentMandant();
		if (m != null) {
			HttpClient client = HttpClient.getClient(m);
			if (client != null) {

				baseUrl = client.getBase();
				
				// Session-Cookies des HttpClients in die WebView übernehmen
				List<Cookie> cookies = client.getCookieStore().getCookies();
				for (int i = 0; i < cookies.size(); i++) {
					Cookie c = cookies.get(i);
					// Builds a Set-Cookie style string such as SID=abc; domain=host for each
					// cookie in the client's store.
					String cookieString = c.getName() + "=" + c.getValue() + "; domain=" + c.getDomain();
					Logger.log(getClass().getName(), "[COOKIE] " + c.getName() + "; domain=" + c.getDomain());
					cookieManager.setCookie(baseUrl, cookieString);
				}
				
				// Sync is needed on older platforms so cookies are persisted before the first
				// load; the manager must be created before it is used.
				CookieSyncManager.createInstance(activity).sync();
				
				// A pending web URL wins and is cleared before loading, so it opens only once;
				// "&mtyp=2" is appended to the joined URL.
				String url = PersistanceManager.getInstance().getCurrentWebUrl();
				if (! StringUtils.isEmpty(url)) {
					PersistanceManager.getInstance().setCurrentWebUrl(null);
					webview.loadUrl(StringUtils.concatUrls(baseUrl, url) + "&mtyp=2");
				} else {
					Sitzung sitzung = PersistanceManager.getInstance().getCurrentSitzung();				
					if (sitzung != null) {
						// Server version 3 serves the page with an .asp suffix, and any other
						// version serves it without one.
						if (m.getServerVersion() == LanritoApplication.SERVER_VERSION_3) {
							webview.loadUrl(baseUrl + "to010.asp?mtyp=2&SILFDNR=" + sitzung.getLfdnr());
						} else {
							webview.loadUrl(baseUrl + "to010?mtyp=2&SILFDNR=" + sitzung.getLfdnr());
						}
					} else {
						webview.loadUrl(baseUrl);
					}
				}
			}
		}
		
		return layout;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);	
		// The host must be a MainActivity, otherwise this cast throws ClassCastException.
		this.activity = (MainActivity) activity;		
	}
	
	@Override
	public void onPermissionRequestResult(int requestId, boolean isGranted) {
		// Looks up the download parked under this request ID; an unknown ID starts nothing.
		if (isGranted) {
			DownloadRequest dlr = requests.get(requestId);
			if (dlr != null) {
				DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
				try {
					// The DownloadManager ID is stored in PersistanceManager as the current
					// download.
					long downloadId = dm.enqueue(dlr.getRequest());
					PersistanceManager.getInstance().setCurrentDownload(downloadId);
					Toast.makeText(activity, "Der Download wurde gestartet...", Toast.LENGTH_SHORT).show();
				} catch (SecurityException e) {
					Toast.makeText(activity, "Download konnte wegen fehlender Berechtigung nicht ausgeführt werden.", Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(activity, "Download konnte wegen fehlender Berechtigung nicht ausgeführt werden. Bitte erteilen Sie LANRITO in den " +
						"Geräteeinstellungen die Berechtigung zum Speichern.", Toast.LENGTH_LONG).show();
		}
	}

	private static String getFileName(String name) {
		if (name == null) {
			return null;
		}
		// Keeps only the text after the last '/' or '\'. For example, a/b\c.pdf gives index max(1,
		// 3) + 1 = 4, so c.pdf; a name without separators stays whole.
		String n = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		// The names "." and ".." become "_" and "__", so they cannot name a directory.
		if (n.equals(".") || n.equals("..")) {
			return n.replace('.', '_');
		}
		return n;
	}

	private Intent getMailIntent(String url) {
		// Builds an ACTION_SEND intent from a mailto URL by reading the address and the query
		// parameters to, cc, bcc, subject and body.
		HashMap<String, String> parts = new HashMap<String, String>();
		String[] urlParts = url.split("\\?");
		// Cuts off the seven characters of "mailto:". Only URLs starting with that prefix are
		// passed in.
		String address = urlParts[0].substring(7);
		String query = null;
		if (urlParts.length > 1) {
			query = urlParts[1];
		}
		if (query != null) {
			String[] params = query.split("&");
			for (String s : params) {
				String[] keyValue = s.split("=");
				if (keyValue.length != 0) {
					// Keys are decoded and lowercased, and values are decoded. A parameter without
					// a value maps to null, and a repeated key keeps its last value.
					parts.put(Uri.decode(keyValue[0]).toLowerCase(), keyValue.length > 1 ? Uri.decode(keyValue[1]) : null);
				}
			}
		}
		// An address before the '?' is put in front of any to parameter. For example,
		// mailto:x?to=y gives "x, y".
		if (address.length() > 0) {
			String toParam = parts.get("to");
			address = (toParam != null) ? address + ", " + toParam : address;
			parts.put("to", address);
		}
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("message/rfc822");
		String to = parts.get("to");
		if (to != null) {
			// Semicolons become commas, and the whole list goes into EXTRA_EMAIL as one array
			// element.
			to = to.replace(";", ",");
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{ to });
			Logger.log(WebFragment.class.getName(),	"TO: " + to);	
		}
		String cc = parts.get("cc");
		if (cc != null) {
			cc = cc.replace(";", ",");
			i.putExtra(Intent.EXTRA_CC, new String[]{ cc });
			Logger.log(WebFragment.class.getName(), "CC: " + cc);
		}
		String bcc = parts.get("bcc");
		if (bcc != null) {
			bcc = bcc.replace(";", ",");
			i.putExtra(Intent.EXTRA_BCC, new String[]{ bcc });
			Logger.log(WebFragment.class.getName(), "BCC: " + bcc);
		}
		String subject = parts.get("subject");
		if (subject != null) {
			// The values are already decoded by Uri.decode, so only %20, %0D or %0A that remain
			// after decoding are replaced. In the subject, line breaks become spaces.
			subject = subject.replace("%20", " ").replace("%0D", " ").replace("%0A", " ");
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			Logger.log(WebFragment.class.getName(), "SUBJECT: " + subject);
		}
		String body = parts.get("body");
		if (body != null) {
			// In the body, %0D and %0A become real CR and LF characters instead of spaces.
			body = body.replace("%20", " ").replace("%0D", "\r").replace("%0A", "\n");
			i.putExtra(Intent.EXTRA_TEXT, body);
			Logger.log(WebFragment.class.getName(), "BODY: " + body);
		}
		return i;
	}
	
	/**
	 * Pairs a prepared DownloadManager request with a flag recording whether the file name ends in
	 * .pdf.
	 */
	private class DownloadRequest {
		
		private DownloadManager.Request request;
		private boolean isPDF;
		
		public DownloadRequest(DownloadManager.Request request, boolean isPDF) {
			this.request = request;
			this.isPDF = isPDF;
		}
		
		public DownloadManager.Request getRequest() {
			return request;
		}
		
		public boolean isPDF() {
			return isPDF;
		}
	}
	
}
