/*
 * Requests the document list of one Sitzung as XML with action 3 and template app3. It parses the
 * reply with the short Sitzung parser into an XmlSitzung and shows loading in the Sitzung's load
 * status. GetSiMetaDataRequest uses the same action with template app4 and the long parser, so the
 * two differ in URL template, parser and error label.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Sitzung;
import de.lanrito.android.business.xml.XmlSitzung;
import de.lanrito.android.business.xml.XmlStreamHandler;

public class GetSiDocListRequest extends HttpRequest {

	private Sitzung sitzung;
	
	public GetSiDocListRequest(Sitzung sitzung, ResultListener finishListener) {
		// Without an error listener, null is passed on.
		this(sitzung, finishListener, null);
	}
	
	public GetSiDocListRequest(Sitzung sitzung, ResultListener finishListener, ResultListener errorListener) {
		super(sitzung.getMandant(), sitzung.getLfdnr(), sitzung.getTimestamp(), finishListener, errorListener);
		this.sitzung = sitzung;
	}

	@Override
	public String getUrl() {
		int version = getMandant().getServerVersion();
		if (version == LanritoApplication.SERVER_VERSION_4) {
			return replace("app01?action=3&template=app3&SILFDNR=@", String.valueOf(getLfdnr()));
		} else {
			return replace("app01.asp?selfaction=ws&action=3&template=app3&SILFDNR=@", String.valueOf(getLfdnr()));
		}
	}

	@Override
	public HttpResponse checkResult(HttpResponse result) {
		try {
			/* Die Dokumentenliste enthält die Sitzungsinformationen in kurzer Form */
			XmlStreamHandler.getSitzungKurzFromXml(result.getContentAsString("UTF-8"));
		} catch (Exception e) {
			// The label names the Sitzung number, so a failed parse of one document list can be
			// told apart from others.
			return new HttpResponse(HttpResponse.ERROR_XML_PARSER_ERROR, "Sitzung.Dokumente [" + getLfdnr() + "]");
		}
		return result;
	}

	public XmlSitzung getSitzung() {
		HttpResponse result = getResult();
		if (!result.errorOccured()) {
			try {
				return XmlStreamHandler.getSitzungKurzFromXml(result.getContentAsString("UTF-8"));
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	
	@Override
	public void setLoading(boolean loading) {
		// True marks the Sitzung LOADING and any false marks it LOADED. GetSiMetaDataRequest
		// writes the same status on the same Sitzung object.
		if (loading) {
			sitzung.setLoadStatus(Sitzung.LoadStatus.LOADING);
		} else {
			sitzung.setLoadStatus(Sitzung.LoadStatus.LOADED);
		}
	}

	@Override
	public int getExpectedContentType() {
		return HttpResponse.CONTENTTYPE_XML;
	}
}
