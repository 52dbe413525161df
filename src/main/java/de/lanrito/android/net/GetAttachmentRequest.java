/*
 * Downloads one note attachment and expects PDF content. The request is keyed by note ID and
 * attachment number, joined by an underscore.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.NotizAnlage;

import java.util.Date;

public class GetAttachmentRequest extends HttpRequest {
		
	private NotizAnlage anlage;

	public GetAttachmentRequest(NotizAnlage anlage, ResultListener listener) {		
		super(anlage.getMandant(), 0, new Date(), listener, null, anlage.getNotizId() + "_" + anlage.getNr());
		this.anlage = anlage;
	}
	
	@Override
	public String getUrl() {
		
		// The URL uses the note's lfdnr, not the note ID used in the request key, together with
		// the attachment number.
		if (getMandant().getServerVersion() == LanritoApplication.SERVER_VERSION_4)
			return replace("fa051?FALFDNR=@&nr=@", String.valueOf(anlage.getNotizLfdnr()), String.valueOf(anlage.getNr()));
		return replace("fa051.asp?FALFDNR=@&nr=@", String.valueOf(anlage.getNotizLfdnr()), String.valueOf(anlage.getNr()));
		
	}

	public NotizAnlage getAnlage() {
		return anlage;
	}

	@Override
	public int getExpectedContentType() {
		return HttpResponse.CONTENTTYPE_PDF;
	}

}
