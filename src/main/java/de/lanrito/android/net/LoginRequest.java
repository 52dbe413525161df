/*
 * POST login request whose path depends on the mandant's server version. Its form carries either
 * the name fields or the uid, plus the password, the fixed LOGON, mtyp and cap values, and an
 * optional reg flag. It reports CONTENTTYPE_IGNORE and answers false to doReconnect, overriding
 * the HttpRequest defaults.
 */
package de.lanrito.android.net;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Mandant;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LoginRequest extends HttpRequest {

    public LoginRequest(Mandant mandant, ResultListener listener) {
        super(mandant, new Date(), listener);
    }

    /**
     * Calls the prio constructor with true, so RequestQueue pulls this login before any standard
     * request; with a null unique its key is just "LoginRequest_<mandant id>".
     */
    public LoginRequest(Mandant mandant, ResultListener listener, ResultListener subListener) {
        super(mandant, 0, new Date(), listener, subListener, null, true);
    }

    public String getUrl() {
        if (getMandant().getServerVersion() == LanritoApplication.SERVER_VERSION_4) {
            return "logon1";
        }
        else {
            return "logon1.asp";
        }
    }

    public List<NameValuePair> getFormParams() {
        String adname = getMandant().getNname();
        String advname = getMandant().getVname();
        String louid = getMandant().getUid();
        String lopwd = getMandant().getPwd();

        List<NameValuePair> formParams = new ArrayList<>();
        // Only a non-empty Nname selects the name pair, and ADVNAME is then sent even if Vname is
        // null or empty. Example: Nname "X" gives ADVNAME, ADNAME, LOPWD, LOGON, mtyp and cap,
        // while an empty Nname gives LOUID, LOPWD, LOGON, mtyp and cap.
        if (adname != null && adname.length() > 0) {
            formParams.add(new BasicNameValuePair("ADVNAME", advname));
            formParams.add(new BasicNameValuePair("ADNAME", adname));
        } else {
            formParams.add(new BasicNameValuePair("LOUID", louid));
        }
        formParams.add(new BasicNameValuePair("LOPWD", lopwd));
        formParams.add(new BasicNameValuePair("LOGON", "1"));
        formParams.add(new BasicNameValuePair("mtyp", String.valueOf(LanritoApplication.APP_MTYP_ANDROID)));
        formParams.add(new BasicNameValuePair("cap", String.valueOf(LanritoApplication.APP_CAPABILITIES_ANDROID)));
        // reg=1 is added only when the mandant key is non-empty and differs from
        // Mandant.MTAN_KEY_OUTDATED.
        if (getMandant().getKey() != null && getMandant().getKey().length() > 0 && ! getMandant().getKey().equals(Mandant.MTAN_KEY_OUTDATED)) {
            formParams.add(new BasicNameValuePair("reg", "1"));
        }
        return formParams;
    }

    @Override
    public boolean doReconnect() {
        return false;
    }

    @Override
    public int getExpectedContentType() {
        return HttpResponse.CONTENTTYPE_IGNORE;
    }

    @Override
    public boolean isGetRequest() {
        return false;
    }

    @Override
    public boolean isMultipart() {
        return false;
    }
}
