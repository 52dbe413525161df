/*
 * Requests the Sitzung list for a Mandant as XML, sending its first date and its stored Sitzung
 * timestamp, and parses the reply into an XmlSitzungsliste. The URL is built like
 * GetNoteListRequest's, but with action 2, the Sitzung timestamp and no filter parameter.
 * checkResult turns unparseable XML into a parser-error response, and getSitzungen parses again on
 * each call.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.utils.DateUtils;
import de.lanrito.android.business.utils.StringUtils;
import de.lanrito.android.business.xml.XmlSitzungsliste;
import de.lanrito.android.business.xml.XmlStreamHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetSiListRequest extends HttpRequest {

	public GetSiListRequest(Mandant mandant, ResultListener finishListener) {
		super(mandant, new Date(), finishListener);
	}
	
	@Override
	public String getUrl() {
		// Formatting and encoding happen on each getUrl call, so a changed first date on the
		// Mandant shows up in the next URL.
		String firstDate = urlencode(new SimpleDateFormat("dd.MM.yyyy").format(getMandant().getFirstdate()));
		String timestamp = urlencode(DateUtils.timestamp2String(getMandant().getSitzungTimestamp()));
		// An empty timestamp string is replaced by 0, so the parameter always has a value.
		if (StringUtils.isEmpty(timestamp)) timestamp = "0";
		int version = getMandant().getServerVersion();
		if (version == LanritoApplication.SERVER_VERSION_4) {
			return replace("app01?action=2&template=app2&firstdate=@&timestamp=@", firstDate, timestamp);
		} else {
			return replace("app01.asp?selfaction=ws&action=2&template=app2&firstdate=@&timestamp=@", firstDate, timestamp);
		}
	}
	
	@Override
	public HttpResponse checkResult(HttpResponse result) {
		try {
			XmlStreamHandler.getSitzungslisteFromXml(result.getContentAsString("UTF-8"));
		} catch (Exception e) {
			return new HttpResponse(HttpResponse.ERROR_XML_PARSER_ERROR, "Sitzungsliste");
		}
		return result;
	}
	
	public XmlSitzungsliste getSitzungen() {
		HttpResponse result = getResult();
		// Null covers both an error response and a parse failure.
		if (!result.errorOccured()) {
			try {
				return XmlStreamHandler.getSitzungslisteFromXml(result.getContentAsString("UTF-8"));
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
