/*
 * Requests the Notiz list as XML and parses it into an XmlNotizliste. The query sends the
 * Mandant's first date and stored note timestamp, and can be limited to one Sitzung. checkResult
 * rejects bodies that fail to parse, and getNotizen parses the body again on each call.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.utils.DateUtils;
import de.lanrito.android.business.utils.StringUtils;
import de.lanrito.android.business.xml.XmlNotizliste;
import de.lanrito.android.business.xml.XmlStreamHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetNoteListRequest extends HttpRequest {
  
  /**
   * Number of the Sitzung to filter by; 0 or below means no filter, and isSiRequest applies the
   * same test.
   */
  int silfdnr;
	
	public GetNoteListRequest(Mandant mandant, int silfdnr, ResultListener finishListener) {
		super(mandant, new Date(), finishListener);
		this.silfdnr = silfdnr;
	}

	@Override
	public String getUrl() {
		// The first date is formatted as day.month.four-digit year and then URL-encoded, fresh on
		// every getUrl call.
		String firstDate = urlencode(new SimpleDateFormat("dd.MM.yyyy").format(getMandant().getFirstdate()));
		String timestamp = urlencode(DateUtils.timestamp2String(getMandant().getNotizTimestamp()));
		// When the timestamp string is empty, 0 is sent, so the timestamp parameter always has a
		// value.
		if (StringUtils.isEmpty(timestamp)) timestamp = "0";
		int version = getMandant().getServerVersion();
		// For silfdnr 17 this adds &silfdnr=17 after the templated part; 0 adds nothing.
		String param = (silfdnr > 0) ? "&silfdnr=" + silfdnr : "";
		if (version == LanritoApplication.SERVER_VERSION_4) {
			return replace("app01?action=8&template=app8&firstdate=@&timestamp=@", firstDate, timestamp) + param;
		} else {
			return replace("app01.asp?selfaction=ws&action=8&template=app8&firstdate=@&timestamp=@", firstDate, timestamp) + param;
		}
	}

	@Override
	public HttpResponse checkResult(HttpResponse result) {
		try {
			XmlStreamHandler.getNotizlisteFromXml(result.getContentAsString("UTF-8"));
		} catch (Exception e) {
			return new HttpResponse(HttpResponse.ERROR_XML_PARSER_ERROR, "Notizliste");
		}
		return result;
	}
	
	public XmlNotizliste getNotizen() {
		HttpResponse result = getResult();
		if (!result.errorOccured()) {
			try {
				return XmlStreamHandler.getNotizlisteFromXml(result.getContentAsString("UTF-8"));
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	
	public boolean isSiRequest() {
		return (silfdnr > 0);
	}
	
	@Override
	public int getExpectedContentType() {
		return HttpResponse.CONTENTTYPE_XML;
	}

}
