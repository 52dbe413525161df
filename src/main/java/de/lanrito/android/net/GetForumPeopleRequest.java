/*
 * Requests the participant data of one Notiz as XML, optionally asking for all entries, and parses
 * it into an XmlNotiz. checkResult parses the body once so that malformed XML becomes a
 * parser-error response. getNotiz parses the body again on each call.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Notiz;
import de.lanrito.android.business.xml.XmlNotiz;
import de.lanrito.android.business.xml.XmlStreamHandler;

public class GetForumPeopleRequest extends HttpRequest {

	private Notiz notiz;
	private boolean getAll;
	
	public GetForumPeopleRequest(Notiz notiz, boolean getAll, ResultListener finishListener, ResultListener errorListener) {
		super(notiz.getMandant(), notiz.getLfdnr(), notiz.getTimestamp(), finishListener, errorListener, null, true);
		this.notiz = notiz;
		this.getAll = getAll;
	}
	
	@Override
	public String getUrl() {
		// The flag is appended after replace, so it ends up last in the query in both URL forms;
		// false adds nothing.
		String getAllParam = (getAll) ? "&all=1" : "";
		int version = getMandant().getServerVersion();
		if (version == LanritoApplication.SERVER_VERSION_4) {
			return replace("app01?action=10&template=app10&FALFDNR=@", String.valueOf(getLfdnr())) + getAllParam;
		} else {
			return replace("app01.asp?selfaction=ws&action=10&template=app10&FALFDNR=@", String.valueOf(getLfdnr())) + getAllParam;
		}
	}
	
	public boolean containsAll() {
		return getAll;
	}

	@Override
	public HttpResponse checkResult(HttpResponse result) {
		try {
			XmlStreamHandler.getNotizFromXml(result.getContentAsString("UTF-8"));
		} catch (Exception e) {
			// Any exception while parsing, not only an XML one, replaces the response with a
			// parser error whose label names the Notiz number.
			return new HttpResponse(HttpResponse.ERROR_XML_PARSER_ERROR, "Notiz.Beteiligungen [" + getLfdnr() + "]");
		}
		return result;
	}

	public XmlNotiz getNotiz() {
		HttpResponse result = getResult();
		// Returns null both for an error response and for a body that fails to parse, so callers
		// cannot tell these two cases apart.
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
	public int getExpectedContentType() {
		return HttpResponse.CONTENTTYPE_XML;
	}
}
