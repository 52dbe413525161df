/*
 * GET request that carries the given mtan with reg=1 in the query and picks the path by server
 * version. The value is appended as given, so it must already be URL-safe, and the response type
 * stays UNKNOWN.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Mandant;

import java.util.Date;

public class MtanRequest extends HttpRequest {

    private String mtan;

    public MtanRequest(Mandant mandant, ResultListener listener, String mtan) {
        super(mandant, new Date(), listener);
        this.mtan = mtan;
    }

    public String getUrl() {
        if (getMandant().getServerVersion() == LanritoApplication.SERVER_VERSION_4) {
            return "mtan?reg=1&MTAN=" + mtan;
        }
        else {
            return "mtan.asp?reg=1&MTAN=" + mtan;
        }
    }

    @Override
    public int getExpectedContentType() {
        return HttpResponse.CONTENTTYPE_UNKNOWN;
    }

}
