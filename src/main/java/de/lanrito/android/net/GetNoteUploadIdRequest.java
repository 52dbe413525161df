/*
 * Asks the server to start a note upload and pulls the upload id out of the plain-text reply. It
 * carries the Notiz and its upload action along for whoever handles the result. The superclass
 * gets the Notiz id and creation date, not its number and timestamp.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Notiz;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetNoteUploadIdRequest extends HttpRequest {

	private Notiz notiz;
	private Notiz.UploadAction action;

	public GetNoteUploadIdRequest(Notiz notiz, Notiz.UploadAction action, ResultListener finishListener, ResultListener errorListener) {
		super(notiz.getMandant(), notiz.getId(), notiz.getAngelegt(), finishListener, errorListener);
		this.notiz = notiz;
		this.action = action;
	}
	
	@Override
	public String getUrl() {
		int version = getMandant().getServerVersion();
		if (version == LanritoApplication.SERVER_VERSION_4) {
			return "notecatch?action=init";
		} else {
			return "notecatch.asp?action=init";
		}
	}

	public String getResponseContent() {
		return getResult().getContentAsString("UTF-8");
	}
	
	public String getUploadId() {
		String content = getResponseContent();
		// Takes the first match only, and matches only lower-case letters and digits.
		// "UPLOAD_ID=ab12X" gives "ab12", and "UPLOAD_ID=" followed by nothing matching gives an
		// empty string rather than null.
		Matcher matcher = Pattern.compile("UPLOAD_ID=([a-z0-9]*)").matcher(content);
		if (matcher.find()) {
			return matcher.group(1);
		}
		// A reply with no UPLOAD_ID= anywhere in it gives null.
		return null;
	}

	public Notiz getNotiz() {
		return notiz;
	}
	
	public Notiz.UploadAction getUploadAction() {
		return action;
	}
	
	@Override
	public int getExpectedContentType() {
		return HttpResponse.CONTENTTYPE_TXT;
	}
}
