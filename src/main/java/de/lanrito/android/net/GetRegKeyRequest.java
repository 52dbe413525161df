/*
 * Requests registration data as XML with action 5 and parses it into an XmlRegistrierung, choosing
 * the URL form by whether the server is version 4. The only constructor takes no error listener.
 * checkResult turns unparseable XML into a parser-error response labelled Registrierung.
 * getRegistrierung parses again on each call and returns null for an error response or a parse
 * failure.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.xml.XmlRegistrierung;
import de.lanrito.android.business.xml.XmlStreamHandler;

import java.util.Date;

public class GetRegKeyRequest extends HttpRequest {

	public GetRegKeyRequest(Mandant mandant, ResultListener finishListener) {
		super(mandant, new Date(), finishListener);
	}
	
	@Override
	public String getUrl() {
		int version = getMandant().getServerVersion();
		if (version == LanritoApplication.SERVER_VERSION_4) {
			return "app01?action=5&template=app5";
		} else {
			return "app01.asp?selfaction=ws&action=5&template=app5";
		}
	}
	
	@Override
	public HttpResponse checkResult(HttpResponse result) {
		try {
			XmlStreamHandler.getRegistrierungFromXml(result.getContentAsString("UTF-8"));
		} catch (Exception e) {
			return new HttpResponse(HttpResponse.ERROR_XML_PARSER_ERROR, "Registrierung");
		}
		return result;
	}
	
	public XmlRegistrierung getRegistrierung() {
		HttpResponse result = getResult();
		if (!result.errorOccured()) {
			try {
				return XmlStreamHandler.getRegistrierungFromXml(result.getContentAsString("UTF-8"));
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
