/*
 * Base for the app's HTTP requests: each subclass supplies the URL and the expected content type,
 * and may override the defaults for method, multipart body, upload file, form params, reconnect
 * and result checking. A caller reads these to perform the call. It then passes the response to
 * setResult, which validates non-error responses through checkResult, stores the outcome and
 * notifies the main listener, while notifyDone separately informs the optional sub-listener. The
 * started, canceled, ignored and execute flags are plain state that caller sets and reads, and
 * isPrio decides which RequestQueue lane the request enters.
 */
package de.lanrito.android.net;

import cz.msebera.android.httpclient.NameValuePair;

import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.utils.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

public abstract class HttpRequest {

    private Mandant mandant;
    private HttpResponse result;
    private int lfdnr;
    private ResultListener listener;
    private ResultListener subListener;
    private Date timestamp;
    private String key;
    private boolean loading;
    private boolean execute = true;
    private boolean isStarted = false;
    private boolean canceled = false;
    private boolean ignored = false;
    private boolean prio;

    /**
     * The key is the subclass's simple name plus the mandant id, with the unique text appended
     * when non-empty: a SucheRequest for mandant id 7 and term "abc" gets "SucheRequest_7_abc",
     * while a null or "" unique leaves "SucheRequest_7". mandant must be non-null because getId is
     * called here.
     */
    public HttpRequest(Mandant mandant, int lfdnr, Date timestamp, ResultListener listener, ResultListener subListener, String unique, boolean prio) {
        this.mandant = mandant;
        this.lfdnr = lfdnr;
        this.listener = listener;
        this.subListener = subListener;
        this.timestamp = timestamp;
        this.key = this.getClass().getSimpleName() + "_" + mandant.getId();
        if (unique != null && unique.length() > 0) {
            key += "_" + unique;
        }
        this.prio = prio;
    }

    /**
     * Uses lfdnr 0 and no unique suffix, so every request built this way for one subclass and
     * mandant gets the same key.
     */
    public HttpRequest(Mandant mandant, Date timestamp, ResultListener listener) {
        this(mandant, 0, timestamp, listener, null, null);
    }

    /**
     * The lfdnr doubles as the unique suffix, so lfdnr 12 yields a key ending in "_12", and even 0
     * adds "_0".
     */
    public HttpRequest(Mandant mandant, int lfdnr, Date timestamp, ResultListener listener) {
        this(mandant, lfdnr, timestamp, listener, null, String.valueOf(lfdnr));
    }

    public HttpRequest(Mandant mandant, int lfdnr, Date timestamp, ResultListener listener, ResultListener subListener) {
        this(mandant, lfdnr, timestamp, listener, subListener, String.valueOf(lfdnr));
    }


    public HttpRequest(Mandant mandant, Date timestamp, ResultListener listener, String unique) {
        this(mandant, 0, timestamp, listener, null, unique);
    }

    public HttpRequest(Mandant mandant, Date timestamp, ResultListener listener, ResultListener subListener, String unique) {
        this(mandant, 0, timestamp, listener, subListener, unique);
    }

    public HttpRequest(Mandant mandant, Date timestamp, ResultListener listener, ResultListener subListener) {
        this(mandant, 0, timestamp, listener, subListener, null);
    }

    /**
     * The other shorter constructors end here, so prio is false unless a subclass calls the
     * seven-argument constructor directly.
     */
    public HttpRequest(Mandant mandant, int lfdnr, Date timestamp, ResultListener listener, ResultListener subListener, String unique) {
        this(mandant, lfdnr, timestamp, listener, subListener, unique, false);
    }

    public boolean isPrio() {
        return prio;
    }

    public Mandant getMandant() {
        return mandant;
    }

    public int getLfdnr() {
        return lfdnr;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public ResultListener getSubListener() {
        return subListener;
    }

    public HttpResponse getResult() {
        return result;
    }

    /**
     * Error responses are stored as given, and successful ones are replaced by whatever
     * checkResult returns. A null response keeps the earlier result, yet the listener is still
     * called, so listener must be non-null.
     */
    public void setResult(HttpResponse result) {
        if (result != null) {
            if (! result.errorOccured()) {
                this.result = checkResult(result);
            }
            else {
                this.result = result;
            }
        }
        listener.onResultReceived(this);
    }

    public interface ResultListener {
        public void onResultReceived(HttpRequest result);
    }

    public interface UploadIdResultListener extends ResultListener {

    }

    public abstract String getUrl();

    protected String replace(String s, String... replacements) {
        return StringUtils.replace(s, replacements);
    }

    public String getKey() {
        return key;
    }

    public void setExecute(boolean execute) {
        this.execute = execute;
    }

    public boolean doExecute() {
        return execute;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public void setStarted(boolean isStarted) {
        this.isStarted = isStarted;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    /**
     * Separate from setResult; it does nothing when no sub-listener was given.
     */
    public void notifyDone() {
        if (subListener != null) {
            subListener.onResultReceived(this);
        }
    }

    /**
     * Form-encodes s for a URL query using windows-1252, so "a b" becomes "a+b". A null gives "",
     * and an unsupported charset returns s unchanged.
     */
    protected String urlencode(String s) {
        if (s == null) return "";
        try {
            s = URLEncoder.encode(s,"windows-1252");
        } catch (UnsupportedEncodingException ex) {}
        return s;
    }

    public abstract int getExpectedContentType();
    /**
     * The defaults from here on describe a plain GET with no file or form params that may be
     * reconnected and whose result passes checkResult unchanged.
     */
    public File getFile() { return null; }

    public boolean isGetRequest() { return true; }

    public boolean isMultipart() { return false; }

    public boolean doReconnect() { return true; }

    public HttpResponse checkResult(HttpResponse result) { return result; }

    public List<NameValuePair> getFormParams() { return null; }

}
