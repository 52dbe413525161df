/*
 * Requests the full metadata of one Sitzung as XML and parses it with the long Sitzung parser into
 * an XmlSitzung. The Sitzung's load status follows the request's loading state. It uses action 3
 * like GetSiDocListRequest but with template app4, so the two differ in template, parser and error
 * label.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Sitzung;
import de.lanrito.android.business.xml.XmlSitzung;
import de.lanrito.android.business.xml.XmlStreamHandler;

public class GetSiMetaDataRequest extends HttpRequest {
	
	private Sitzung sitzung;
	
	public GetSiMetaDataRequest(Sitzung sitzung, ResultListener finishListener) {
		// The short constructor passes null as the error listener.
		this(sitzung, finishListener, null);
	}
	
	public GetSiMetaDataRequest(Sitzung sitzung, ResultListener finishListener, ResultListener errorListener) {
		super(sitzung.getMandant(), sitzung.getLfdnr(), sitzung.getTimestamp(), finishListener, errorListener);
		this.sitzung = sitzung;
	}

	@Override
	public String getUrl() {
		int version = getMandant().getServerVersion();
		if (version == LanritoApplication.SERVER_VERSION_4) {
			// Version 4 servers get the app01 path, and every other version gets app01.asp with
			// selfaction=ws.
			return replace("app01?action=3&template=app4&SILFDNR=@", String.valueOf(getLfdnr()));
		} else {
			return replace("app01.asp?selfaction=ws&action=3&template=app4&SILFDNR=@", String.valueOf(getLfdnr()));
		}
	}

	@Override
	public HttpResponse checkResult(HttpResponse result) {
		try {
			XmlStreamHandler.getSitzungLangFromXml(result.getContentAsString("UTF-8"));
		} catch (Exception e) {
			// Any exception during parsing becomes a parser error labelled with the Sitzung
			// number, and the original response is dropped.
			return new HttpResponse(HttpResponse.ERROR_XML_PARSER_ERROR, "Sitzung.Metadaten [" + getLfdnr() + "]");
		}
		return result;
	}

	public XmlSitzung getSitzung() {
		HttpResponse result = getResult();
		if (!result.errorOccured()) {
			try {
				return XmlStreamHandler.getSitzungLangFromXml(result.getContentAsString("UTF-8"));
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	
	@Override
	public void setLoading(boolean loading) {
		// LOADING on true, and LOADED on any false, including after a failed request.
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
