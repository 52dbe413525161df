/*
 * Posts a password change as form fields and expects an XML answer. checkResult parses the XML
 * once to validate it, and getChangeResult parses it again to give the typed result.
 */
package de.lanrito.android.net;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.xml.XmlPwdChangeResult;
import de.lanrito.android.business.xml.XmlStreamHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChangePwdRequest extends HttpRequest {

	private String currPwd;
	private String newPwd1;
	private String newPwd2;

	public ChangePwdRequest(Mandant mandant, String currPwd, String newPwd1, String newPwd2, ResultListener listener) {
		this(mandant, currPwd, newPwd1, newPwd2, listener, null);
	}

	public ChangePwdRequest(Mandant mandant, String currPwd, String newPwd1, String newPwd2, ResultListener listener, ResultListener subListener) {

		super(mandant, new Date(), listener, subListener);

		this.currPwd = currPwd;
		this.newPwd1 = newPwd1;
		this.newPwd2 = newPwd2;

	}

	@Override
	public boolean isMultipart() {
		return false;
	}

	@Override
	public boolean isGetRequest() {
		return false;
	}

	@Override
	public String getUrl() {
		// Only server version 4 uses the path without .asp; every other version gets app01.asp.
		if (getMandant().getServerVersion() == LanritoApplication.SERVER_VERSION_4)
			return "app01";
		else
			return "app01.asp";
	}

	@Override
	public List<NameValuePair> getFormParams() {

		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		// The current password and both new entries are sent as given. Nothing here checks that
		// the two new entries match.
		formParams.add(new BasicNameValuePair("selfaction", "ws"));
		formParams.add(new BasicNameValuePair("action", "7"));
		formParams.add(new BasicNameValuePair("template", "app7"));
		formParams.add(new BasicNameValuePair("PASSWD", "1"));
		formParams.add(new BasicNameValuePair("PWD", this.currPwd));
		formParams.add(new BasicNameValuePair("PWD1", this.newPwd1));
		formParams.add(new BasicNameValuePair("PWD2", this.newPwd2));

		return formParams;

	}

	@Override
	public int getExpectedContentType() {
		return HttpResponse.CONTENTTYPE_XML;
	}

	@Override
	public HttpResponse checkResult(HttpResponse result) {
		try {
			XmlStreamHandler.getPwdChangeResultFromXml(result.getContentAsString("UTF-8"));
			return result;
		} catch (Exception ex) {
			return new HttpResponse(HttpResponse.ERROR_XML_PARSER_ERROR, "Kennwortänderung");
		}
	}

	public XmlPwdChangeResult getChangeResult() {
		// Returns null both for an error response and when parsing fails.
		HttpResponse r = getResult();
		if (! r.errorOccured()) {
			try {
				return XmlStreamHandler.getPwdChangeResultFromXml(r.getContentAsString("UTF-8"));
			} catch (Exception ex) {
				return null;
			}
		}
		return null;
	}

	public String getNewPwd() {
		// Returns the first new-password entry.
		return this.newPwd1;
	}

}
