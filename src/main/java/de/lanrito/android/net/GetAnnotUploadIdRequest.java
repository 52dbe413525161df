/*
 * Requests an upload ID for a document's annotations, sending the document's GUID and CRC, and
 * takes the ID from the plain-text answer.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Dokument;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetAnnotUploadIdRequest extends HttpRequest {
		
	private Dokument dokument;
	
	public GetAnnotUploadIdRequest(Dokument dokument, ResultListener listener) {
		this(dokument, listener, null);
	}

	public GetAnnotUploadIdRequest(Dokument dokument, ResultListener listener, ResultListener subListener) {
		super(dokument.getMandant(), dokument.getGuid(), new Date(), listener, subListener);
		this.dokument = dokument;
	}

	@Override
	public String getUrl() {
		
		if (getMandant().getServerVersion() == LanritoApplication.SERVER_VERSION_4)
			return "annotcatch?dolfdnr=" + dokument.getGuid() + "&crc=" + dokument.getCrc();
		return "annotcatch.asp?dolfdnr=" + dokument.getGuid() + "&crc=" + dokument.getCrc();
		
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
	 * Gibt die vom Server zurueckgelieferte UploadId zurueck.
	 * Wenn keine UploadId zurueckgeliefert wurde, wird eine Exception geworfen
	 * @throws AnnotationSyncException 
	 */
	public String getUploadId() throws AnnotationSyncException {		
		String response = getResponseContent();
		// A 32-character lowercase hex ID after UPLOAD_ID= is a success. Failures are read from
		// annotErr, not the annotDelErr marker that the delete requests use.
		Matcher m = Pattern.compile("UPLOAD_ID=([0-9a-f]{32})").matcher(response);
		if (m.find()) {
			return m.group(1);
		} else {					
			Matcher errMatcher = Pattern.compile("annotErr=(\\d*)").matcher(response);
			if (errMatcher.find()) {
				int errCode = Integer.parseInt(errMatcher.group(1));
				throw new AnnotationSyncException(AnnotationSyncException.ANNOT_ERROR, errCode);
			} else {
				throw new AnnotationSyncException(AnnotationSyncException.ANNOT_ERROR, AnnotationSyncException.UNKNOWN_ERROR);
			}
		}
	}
	
}
