/*
 * Fetches the server's info.xml and parses it into an XmlServerInfo. Unlike the app01 requests,
 * the URL is the same for every server version and does not read the Mandant's server version.
 * checkResult validates the body by parsing it.
 */
package de.lanrito.android.net;

import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.xml.XmlServerInfo;
import de.lanrito.android.business.xml.XmlStreamHandler;

import java.util.Date;

public class GetServerInfoRequest extends HttpRequest {

  public GetServerInfoRequest(Mandant mandant, ResultListener finishListener) {
    super(mandant, new Date(), finishListener);
  }
  
	public GetServerInfoRequest(Mandant mandant, ResultListener finishListener, ResultListener errorListener) {
		super(mandant, 0, new Date(), finishListener, errorListener, null);
	}
	
	@Override
	public String getUrl() {
		// A plain relative file name with no query parameters.
		return "info.xml";
	}
	
	@Override
	public HttpResponse checkResult(HttpResponse result) {
		try {
			XmlStreamHandler.getServerInfoFromXml(result.getContentAsString("UTF-8"));
		} catch (Exception e) {
			return new HttpResponse(HttpResponse.ERROR_XML_PARSER_ERROR, "ServerInfo");
		}
		return result;
	}
	
	public XmlServerInfo getInfo() {
		HttpResponse result = getResult();
		// The body is read outside the try, so only parsing failures become null here; an error
		// response also gives null.
		if (!(result.errorOccured())) {
			String xml = result.getContentAsString("UTF-8");
			try {
				return XmlStreamHandler.getServerInfoFromXml(xml);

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
