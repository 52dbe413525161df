/*
 * Builds a form POST that creates a note, replies to one, deletes one or changes an existing one
 * on the server, and reads back the note number the server reports. The constructor stores the
 * note, the action and the upload id, and the action alone decides which parameters getFormParams
 * sends. New notes and replies carry text, subject and a reference; every other action names an
 * existing note by its number. The server version picks both the URL path and the format of the
 * user type. getOnlineLfdnr only works once a result exists, because it parses the response body.
 */
package de.lanrito.android.net;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.ForenBeteiligung;
import de.lanrito.android.business.ForenBeteiligungen;
import de.lanrito.android.business.Notiz;
import de.lanrito.android.business.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lädt eine Notiz oder Beantwortung hoch, oder ändert gespeicherte Notizen bzw. Beantwortungen.
 */
public class UploadNoteRequest extends HttpRequest {

    private Notiz notiz;
    private Notiz.UploadAction action;
    private String uploadId;

    public UploadNoteRequest(Notiz notiz, Notiz.UploadAction action, String uploadId, ResultListener resultListener) {
        // Without a cancel listener, null is passed on.
        this(notiz, action, uploadId, resultListener, null);
    }

    public UploadNoteRequest(Notiz notiz, Notiz.UploadAction action, String uploadId, ResultListener resultListener, ResultListener cancelListener) {
        // The upload id goes to the superclass and is also kept here, because the form repeats it
        // as UPLOAD_ID.
        super(notiz.getMandant(), new Date(), resultListener, cancelListener, uploadId);
        this.notiz = notiz;
        this.action = action;
        this.uploadId = uploadId;
    }

    /*
    * URL für Request. (ohne Server)
    * */
    public String getUrl() {
        // Only version 4 servers take the path without the ".asp" suffix.
        if (getMandant().getServerVersion() == LanritoApplication.SERVER_VERSION_4) {
            return "notecatch";
        } else {
            return "notecatch.asp";
        }
    }

    public List<NameValuePair> getFormParams() {
        List<NameValuePair> params = new ArrayList<>();

        /* Standardparameter */
        if (action == Notiz.UploadAction.NEW || action == Notiz.UploadAction.REPLY) {
                /* Anlegen oder Antworten */
            params.add(new BasicNameValuePair("UPLOAD_ID", uploadId));
            // New notes and replies share the "send" action, and the attachment count is always
            // sent as zero.
            params.add(new BasicNameValuePair("action", "send"));
            params.add(new BasicNameValuePair("text", notiz.getText()));
            params.add(new BasicNameValuePair("sel", notiz.getBetreff()));
            params.add(new BasicNameValuePair("attmntCount", "0"));

            if (action == Notiz.UploadAction.NEW) {
                params.add(new BasicNameValuePair("creationDate", DateUtils.timestamp2String(notiz.getAngelegt(), new SimpleDateFormat("dd.MM.yyyy"), "")));
                params.add(new BasicNameValuePair("creationTime", DateUtils.timestamp2String(notiz.getAngelegt(), new SimpleDateFormat("HH:mm"), "")));
                // A new note is tied to its context through page name, key and sequence number.
                params.add(new BasicNameValuePair("fsname", notiz.getKontext().getPage()));
                params.add(new BasicNameValuePair("fskey1", notiz.getKontext().getKey()));
                params.add(new BasicNameValuePair("fsitem1", String.valueOf(notiz.getKontext().getLfdnr())));
            } else {
                // A reply points at the note it answers, using its rlfdnr under a fixed name and
                // key.
                params.add(new BasicNameValuePair("fsname", "FA050"));
                params.add(new BasicNameValuePair("fskey1", "FALFDNR"));
                params.add(new BasicNameValuePair("fsitem1", String.valueOf(notiz.getRlfdnr())));
            }
        } else {
            params.add(new BasicNameValuePair("UPLOAD_ID", uploadId));
            // Delete and change requests name the stored note by its own number instead of sending
            // text.
            params.add(new BasicNameValuePair("FALFDNR", String.valueOf(notiz.getLfdnr())));

            if (action == Notiz.UploadAction.DELETE) {
                /* Löschen */
                params.add(new BasicNameValuePair("action", "delete"));
            } else {
                /* Ändern (Betreff oder Berechtigung) */
                params.add(new BasicNameValuePair("action", "change"));

                // CHANGE sends save=3 with a new subject and text to append; any other action that
                // reaches the else branch is treated as a permission change with save=4.
                if (action == Notiz.UploadAction.CHANGE) {
                    params.add(new BasicNameValuePair("save", "3"));
                    params.add(new BasicNameValuePair("betreff", notiz.getBetreffNew()));
                    params.add(new BasicNameValuePair("textToAdd", notiz.getTextNew()));
                } else {
                    params.add(new BasicNameValuePair("save", "4"));

                    ForenBeteiligungen berechtigung = notiz.getBeteiligungen();
                    // The list stays null until the first participant is found, so no leading
                    // comma appears; for flagged users 12 and 40 the result is "12,40".
                    String list = null;
                    for (int i = 0; i < berechtigung.getBeteiligungen().size(); i++) {
                        ForenBeteiligung beteiligt = (ForenBeteiligung) berechtigung.getBeteiligungen().get(i);
                        if (beteiligt.isBeteiligt()) {
                            if (list == null) list = "";
                            else list += ",";

                            list += beteiligt.getBenutzer().getLfdnr();
                        }
                    }
                    // When no one is flagged, an empty string is sent rather than null.
                    params.add(new BasicNameValuePair("GRANTED_USERS", list != null ? list : ""));
                    // Version 4 servers get the numeric type; older ones get "sb" for type 1 and
                    // "kp" for any other value.
                    if (getMandant().getServerVersion() == LanritoApplication.SERVER_VERSION_4) {
                        params.add(new BasicNameValuePair("USERTYPE", String.valueOf(berechtigung.getTypes())));
                    } else {
                        params.add(new BasicNameValuePair("USERTYPE", berechtigung.getTypes() == 1 ? "sb" : "kp"));
                    }
                }
            }
        }

        return params;
    }

    @Override
    public boolean isGetRequest() {
        return false;
    }

    @Override
    public boolean isMultipart() {
        return false;
    }

    /**
     * @see HttpRequest#getExpectedContentType()
     */
    @Override
    public int getExpectedContentType() {
        return HttpResponse.CONTENTTYPE_TXT;
    }

    public String getResponseContent() {
        // The body is decoded as UTF-8; this needs a result to be present.
        return getResult().getContentAsString("UTF-8");
    }

    public int getOnlineLfdnr() {
        String _lfdnr = getResponseContent();

        // Only the first "FALFDNR=" followed by digits counts; for example "OK FALFDNR=517" yields
        // 517.
        Pattern regex = Pattern.compile("FALFDNR=(\\d*)");
        Matcher m = regex.matcher(_lfdnr);

        if (m.find())
            _lfdnr = m.group(1);
        else
            _lfdnr = null;

        // With no match or with empty digits, the method returns 0.
        int lfdnr = 0;

        if (_lfdnr != null && _lfdnr.length() > 0) {
            try {
                // Digits too large for an int throw here and also leave the result at 0.
                lfdnr = Integer.parseInt(_lfdnr);
            } catch (NumberFormatException e) {
                // 0 zurückgeben
            }
        }

        return lfdnr;
    }

    public Notiz getNotiz() {
        return notiz;
    }

    public Notiz.UploadAction getUploadAction() {
        return action;
    }

}
