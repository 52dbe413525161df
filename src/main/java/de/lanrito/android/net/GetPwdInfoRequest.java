/*
 * Requests the password rules as XML from the Mandant's server and parses them into an XmlPwdInfo.
 * The URL is fixed apart from the version switch: version 4 gets the app01 path, and every other
 * version gets the .asp path with selfaction=ws. checkResult parses once so that unparseable XML
 * becomes a parser-error response, and getPwdInfo parses again on each call.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.xml.XmlPwdInfo;
import de.lanrito.android.business.xml.XmlStreamHandler;

import java.util.Date;

public class GetPwdInfoRequest extends HttpRequest {

  public GetPwdInfoRequest(Mandant mandant, ResultListener finishListener) {
    super(mandant, new Date(), finishListener);
  }
  
	public GetPwdInfoRequest(Mandant mandant, ResultListener finishListener, ResultListener errorListener) {
		// Unlike the two-argument form, this constructor passes 0, an error listener and null to
		// the superclass.
		super(mandant, 0, new Date(), finishListener, errorListener, null);
	}
	
	@Override
	public String getUrl() {
		int version = getMandant().getServerVersion();
		if (version == LanritoApplication.SERVER_VERSION_4) {
			return "app01?action=6&template=app6";
		} else {
			return "app01.asp?selfaction=ws&action=6&template=app6";
		}
	}
	
	@Override
	public HttpResponse checkResult(HttpResponse result) {
		try {
			XmlStreamHandler.getPwdInfoFromXml(result.getContentAsString("UTF-8"));
		} catch (Exception e) {
			return new HttpResponse(HttpResponse.ERROR_XML_PARSER_ERROR, "Kennwortregeln");
		}
		return result;
	}
	
	public XmlPwdInfo getPwdInfo() {
		HttpResponse result = getResult();
		// Null covers both an error response and a body that fails to parse.
		if (!result.errorOccured()) {
			try {
				return XmlStreamHandler.getPwdInfoFromXml(result.getContentAsString("UTF-8"));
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
