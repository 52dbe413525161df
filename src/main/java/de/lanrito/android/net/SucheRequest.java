/*
 * GET search request for a term and a whole-words flag. checkResult parses the XML once, only to
 * detect malformed content, and replaces such a response with an ERROR_XML_PARSER_ERROR one.
 * getSuche parses again when the caller wants the object, and setLoading is overridden to ignore
 * the flag.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.xml.XmlStreamHandler;
import de.lanrito.android.business.xml.XmlSuche;

import java.util.Date;

public class SucheRequest extends HttpRequest {

    private String term;
    boolean wholeWords;

    public SucheRequest(Mandant mandant, String term, boolean wholeWords, ResultListener listener, ResultListener subListener) {
        // The term is the key suffix, so two searches of one mandant for the same term share a
        // key.
        super(mandant, new Date(), listener, subListener, term);
        this.term = term;
        this.wholeWords = wholeWords;
    }

    public String getUrl() {
        // The term goes through urlencode, so "a b" becomes "a+b" and null becomes an empty term;
        // w is sent as 1 or 0.
        String urlTerm = urlencode(term);
        if (getMandant().getServerVersion() == LanritoApplication.SERVER_VERSION_4) {
            return replace(
                    "app01?action=11&template=app11&term=@&w=@",
                    urlTerm,
                    wholeWords ? "1" : "0"
            );
        }
        else {
            return replace(
                    "app01.asp?selfaction=ws&action=11&template=app11&term=@&w=@",
                    urlTerm,
                    wholeWords ? "1" : "0"
            );
        }
    }

    /**
     * Runs from setResult only for non-error responses. The parsed object is discarded, and any
     * exception turns the response into the error response, which keeps the term in its message.
     */
    public HttpResponse checkResult(HttpResponse result) {
        try {
            XmlStreamHandler.getSucheFromXml(result.getContentAsString("UTF-8"));
        } catch (Exception ex) {
            return new HttpResponse(HttpResponse.ERROR_XML_PARSER_ERROR, "Suche [" + term + "]");
        }
        return result;
    }

    /**
     * Needs a result already set through setResult. It returns null for an error response or when
     * parsing fails.
     */
    public XmlSuche getSuche() {
        XmlSuche suche = null;
        HttpResponse result = getResult();
        if (! result.errorOccured()) {
            try {
                suche = XmlStreamHandler.getSucheFromXml(result.getContentAsString("UTF-8"));
            } catch (Exception ex) {
                return null;
            }
        }
        return suche;
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public int getExpectedContentType() {
        return HttpResponse.CONTENTTYPE_XML;
    }

}
