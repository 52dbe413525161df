// Plain viewer stand-in for the PDF SDK: analytics only write the exception to the log.
package pdftron.PDF.Utils;

import android.util.Log;

public class AnalyticsHandlerAdapter {

	private static final AnalyticsHandlerAdapter INSTANZ = new AnalyticsHandlerAdapter();

	public static AnalyticsHandlerAdapter getInstance() {
		return INSTANZ;
	}

	public void sendException(Exception e) {
		Log.w("Analytics", e);
	}
}
