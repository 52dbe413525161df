/*
 * Requests the metadata of one Notiz by its number as XML, parses it into an XmlNotiz, and shows
 * the request's loading state in the Notiz's load status. The URL uses action 9, and every server
 * version other than 4 gets the .asp form. checkResult parses once so that malformed XML becomes a
 * parser-error response naming the Notiz number. getNotiz parses again on each call and returns
 * null on an error response or a parse failure.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Notiz;
import de.lanrito.android.business.xml.XmlNotiz;
import de.lanrito.android.business.xml.XmlStreamHandler;

public class GetNoteMetaDataRequest extends HttpRequest {

	private Notiz notiz;
	
	public GetNoteMetaDataRequest(Notiz notiz, ResultListener finishListener) {
		super(notiz.getMandant(), notiz.getLfdnr(), notiz.getTimestamp(), finishListener);
		this.notiz = notiz;
	}

	@Override
	public String getUrl() {
		int version = getMandant().getServerVersion();
		if (version == LanritoApplication.SERVER_VERSION_4) {
			return replace("app01?action=9&template=app9&FALFDNR=@", String.valueOf(getLfdnr()));
		} else {
			return replace("app01.asp?selfaction=ws&action=9&template=app9&FALFDNR=@", String.valueOf(getLfdnr()));
		}
	}

	@Override
	public HttpResponse checkResult(HttpResponse result) {
		try {
			XmlStreamHandler.getNotizFromXml(result.getContentAsString("UTF-8"));
		} catch (Exception e) {
			return new HttpResponse(HttpResponse.ERROR_XML_PARSER_ERROR, "Notiz.Metadaten [" + getLfdnr() + "]");
		}
		return result;
	}

	public XmlNotiz getNotiz() {
		HttpResponse result = getResult();
		if (!result.errorOccured()) {
			try {
				return XmlStreamHandler.getNotizFromXml(result.getContentAsString("UTF-8"));
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	
	@Override
	public void setLoading(boolean loading) {
		// Only two states are set: LOADING on true, and LOADED on any false whatever the outcome.
		if (loading) {
			notiz.setLoadStatus(Notiz.LoadStatus.LOADING);
		} else {
			notiz.setLoadStatus(Notiz.LoadStatus.LOADED);
		}
	}
	
	@Override
	public int getExpectedContentType() {
		return HttpResponse.CONTENTTYPE_XML;
	}
}
