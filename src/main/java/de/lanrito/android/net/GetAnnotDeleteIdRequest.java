/*
 * Asks the server to start a delete and returns the DELETE_ID from the plain-text answer, or
 * throws AnnotationSyncException with the server's or an unknown error code.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Mandant;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetAnnotDeleteIdRequest extends HttpRequest {
		
	public GetAnnotDeleteIdRequest(Mandant mandant, ResultListener listener, ResultListener subListener) {
		super(mandant, 0, new Date(), listener, subListener, "");
	}

	@Override
	public String getUrl() {
		
		if (getMandant().getServerVersion() == LanritoApplication.SERVER_VERSION_4)
			return "annotcatch?action=init";
		return "annotcatch.asp?action=init";
		
	}

	@Override
	public int getExpectedContentType() {
		return HttpResponse.CONTENTTYPE_TXT;
	}
	
	/**
	 * Gibt den Inhalt der Response als String zurück
	 */
	public String getResponseContent() {		
		return getResult().getContentAsString("UTF-8");
	}
	
	/**
	 * Gibt die vom Server zurückgelieferte DeleteId zurück.
	 * Wenn keine DeleteId zurückgeliefert wurde, wird eine Exception geworfen
	 * @throws AnnotationSyncException 
	 */
	public String getDeleteId() throws AnnotationSyncException {		
		String response = getResponseContent();
		// The ID must be exactly 32 lowercase hex characters after DELETE_ID=. Otherwise the
		// annotDelErr code is used when it is present.
		Matcher m = Pattern.compile("DELETE_ID=([0-9a-f]{32})").matcher(response);
		if (m.find()) {
			return m.group(1);
		} else {
			Matcher errMatcher = Pattern.compile("annotDelErr=(\\d*)").matcher(response);
			if (errMatcher.find()) {
				int errCode = Integer.parseInt(errMatcher.group(1));
				throw new AnnotationSyncException(AnnotationSyncException.ANNOT_ERROR, errCode);
			} else {					
				throw new AnnotationSyncException(AnnotationSyncException.ANNOT_ERROR, AnnotationSyncException.UNKNOWN_ERROR);
			}
		}
	}

	@Override
	public void notifyDone() {
		if (getSubListener() != null) {			
			if ( ( (getResult() == null) || (getResult().errorOccured()) ) ) {
				getSubListener().onResultReceived(this);
			}
		}
	}
	
}
