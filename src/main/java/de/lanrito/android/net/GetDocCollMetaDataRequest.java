/*
 * Loads the metadata of the document collection as XML. checkResult parses it once to validate it,
 * and getDokumentensammlung parses it again and attaches the raw XML to the result.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.xml.XmlDokumentensammlung;
import de.lanrito.android.business.xml.XmlStreamHandler;

import java.util.Date;

public class GetDocCollMetaDataRequest extends HttpRequest {
	
	public GetDocCollMetaDataRequest(Mandant mandant, ResultListener listener) {		
		super(mandant, new Date(), listener);
	}

	@Override
	public String getUrl() {
		
		// Version 4 omits the selfaction=ws parameter that the .asp path sends.
		if (getMandant().getServerVersion() == LanritoApplication.SERVER_VERSION_4)
			return "app01?action=12&template=app12";
		return "app01.asp?selfaction=ws&action=12&template=app12";
		
	}

	@Override
	public int getExpectedContentType() {
		return HttpResponse.CONTENTTYPE_XML;
	}
	
	@Override
	public HttpResponse checkResult(HttpResponse result) {
		try {
			XmlStreamHandler.getDokumentensammlungFromXml(result.getContentAsString("UTF-8"));
			return result;
		} catch (Exception ex) {
			return new HttpResponse(HttpResponse.ERROR_XML_PARSER_ERROR, "Dokumentensammlung");
		}
	}
	
	public XmlDokumentensammlung getDokumentensammlung() {
		// Returns null for an error response or a parse failure. Otherwise setXml keeps the raw
		// XML text with the parsed object.
		HttpResponse r = getResult();
		if (! r.errorOccured()) {
			try {
				String xml = r.getContentAsString("UTF-8");
				XmlDokumentensammlung d = XmlStreamHandler.getDokumentensammlungFromXml(xml);
				d.setXml(xml);
				return d;
			} catch (Exception ex) {
				return null;
			}
		} else {
			return null;
		}
	}
	
}
