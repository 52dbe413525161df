/*
 * Requests general info XML from the Mandant's server for a fixed list of three item kinds and
 * parses it into an XmlInfo. The two constructors pass different argument sets to the superclass;
 * the second adds a 0, an error listener and null. checkResult validates the body by parsing it,
 * and getInfo parses it again on each call.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.xml.XmlInfo;
import de.lanrito.android.business.xml.XmlStreamHandler;

import java.util.Date;

public class GetInfoRequest extends HttpRequest {

  public GetInfoRequest(Mandant mandant, ResultListener finishListener) {
    super(mandant, new Date(), finishListener);
  }
  
	public GetInfoRequest(Mandant mandant, ResultListener finishListener, ResultListener errorListener) {
		super(mandant, 0, new Date(), finishListener, errorListener, null);
	}
	
	@Override
	public String getUrl() {
		int version = getMandant().getServerVersion();
		// The comma-separated list fills the single @ in either template, so adding a kind here
		// changes what the server is asked for.
		String what = "Vorlage,Kommunalpolitiker,Konferenz";
		if (version == LanritoApplication.SERVER_VERSION_4) {
			return replace("app01?action=1&template=app1&custom=@", what);
		} else {
			return replace("app01.asp?selfaction=ws&action=1&template=app1&custom=@", what);
		}
	}
	
	@Override
	public HttpResponse checkResult(HttpResponse result) {
		try {
			String xml = result.getContentAsString("UTF-8");
			XmlStreamHandler.getInfoFromXml(xml);
		} catch (Exception e) {
			return new HttpResponse(HttpResponse.ERROR_XML_PARSER_ERROR, "Info");
		}
		return result;
	}
	
	public XmlInfo getInfo() {
		HttpResponse result = getResult();
		// Returns null for an error response or unparseable XML. The body is read before the try,
		// so only parsing failures are caught.
		if (!(result.errorOccured())) {
			String xml = result.getContentAsString("UTF-8");
			try {
				return XmlStreamHandler.getInfoFromXml(xml);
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
