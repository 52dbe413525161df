/*
 * Asks the server to delete annotations under a delete ID and reads the plain-text answer for the
 * annotDelErr code.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Mandant;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeleteAnnotsRequest extends HttpRequest {
		
	private String deleteId;
	
	public DeleteAnnotsRequest(Mandant mandant, String deleteId, ResultListener listener, ResultListener subListener) {
		super(mandant, 0, new Date(), listener, subListener, deleteId);
		this.deleteId = deleteId;
	}

	@Override
	public String getUrl() {
		
		if (getMandant().getServerVersion() == LanritoApplication.SERVER_VERSION_4)
			return replace("annotcatch?action=delete&DELETE_ID=@", deleteId);
		return replace("annotcatch.asp?action=delete&DELETE_ID=@", deleteId);
		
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
	 * Gibt true zurück, wenn der Löschvorgang erfolgreich durchgeführt wurde, andernfalls
	 * wird eine Exception geworfen 
	 * @throws AnnotationSyncException
	 */
	public boolean deleteSuccessfull() throws AnnotationSyncException {		
		String response = getResponseContent();
		// An answer of annotDelErr=0 returns true, and annotDelErr=5 throws with errCode 5. An
		// answer without the marker throws with UNKNOWN_ERROR, so this method never returns false.
		Matcher m = Pattern.compile("annotDelErr=(\\d*)").matcher(response);
		if (m.find()) {
			int errCode = Integer.parseInt(m.group(1));
			if (errCode != 0) {
				throw new AnnotationSyncException(AnnotationSyncException.ANNOT_ERROR, errCode);
			}
			return true;
		}
		throw new AnnotationSyncException(AnnotationSyncException.ANNOT_ERROR, AnnotationSyncException.UNKNOWN_ERROR);
	}
	
}
