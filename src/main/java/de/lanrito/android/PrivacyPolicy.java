/*
 * Shows the privacy policy as a web page inside a dialog, reusing the EULA layout and its WebView,
 * with a fixed default font size and a single OK button.
 */
package de.lanrito.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

public class PrivacyPolicy {

	public static void show(final Activity activity) {
		final View newsContentView = activity.getLayoutInflater().inflate(R.layout.eula, null);
		WebView webView = (WebView)newsContentView.findViewById(R.id.eula_webview);
		webView.getSettings().setDefaultFontSize(14);
		// The page is loaded from the vendor's web server, so it shows only when the device can
		// reach it.
		webView.loadUrl("https://www.vendor.example/app/datenschutzerklaerung.htm");
		new AlertDialog.Builder(activity)
			.setIcon(R.drawable.launcher)
			.setTitle("Datenschutzerklärung")
			.setView(newsContentView)
			.setPositiveButton("Ok", null)
			.create()
			.show();
	}

}
