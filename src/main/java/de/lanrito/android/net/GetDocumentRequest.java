/*
 * Builds the request that downloads one Dokument as a PDF and picks one of two URL forms by the
 * Mandant's server version. It also copies the request's loading state onto the Dokument's load
 * status. The checkFS flag only adds one extra query parameter, in either URL form.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Dokument;

public class GetDocumentRequest extends HttpRequest {

	private Dokument dokument;
	private boolean checkFS;

	public GetDocumentRequest(Dokument dokument, boolean checkFS, ResultListener finishListener) {
		this(dokument, checkFS, finishListener, null);
	}

	public GetDocumentRequest(Dokument dokument, boolean checkFS, ResultListener finishListener, ResultListener errorListener) {
		super(dokument.getMandant(), dokument.getGuid(), dokument.getTimestamp(), finishListener, errorListener);
		this.dokument = dokument;
		this.checkFS = checkFS;
	}
	
	@Override
	public String getUrl() {
		int version = getMandant().getServerVersion();
		if (version == LanritoApplication.SERVER_VERSION_4) {
			// Version 4 servers get the path without .asp. Each template has three @ markers for
			// the three values given, and the last value is empty unless checkFS adds fs=1.
			return replace("doc?DOLFDNR=@&DOCTYP=@&OTYP=41&crc=1@", String.valueOf(getLfdnr()), String.valueOf(dokument.getTyp()), (!checkFS) ? "" : "&fs=1");
		} else {
			return replace("do027.asp?DOLFDNR=@&options=64&typ=@&crc=1@", String.valueOf(getLfdnr()), String.valueOf(dokument.getTyp()), (!checkFS) ? "" : "&fs=1");
		}
	}
	
	@Override
	public void setLoading(boolean loading) {
		// True marks the Dokument LOADING, and any false marks it LOADED, so a failed download has
		// no state of its own.
		if (loading) {
			dokument.setLoadStatus(Dokument.LoadStatus.LOADING);
		} else {
			dokument.setLoadStatus(Dokument.LoadStatus.LOADED);
		}
	}

	@Override
	public int getExpectedContentType() {
		return HttpResponse.CONTENTTYPE_PDF;
	}
	
}
