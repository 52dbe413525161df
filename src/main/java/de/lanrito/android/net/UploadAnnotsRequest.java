/*
 * Multipart POST that uploads a Dokument's annotations together with an UPLOAD_ID form field,
 * picking the path by server version. getFile converts the stored annotation file with the XSLT
 * from raw resource annots into a fresh temp .xfdf file, and returns the original file if any step
 * throws. After the response arrives, uploadSuccessfull reads it as UTF-8 text and looks for the
 * server's catchErr code.
 */
package de.lanrito.android.net;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.Logger;
import de.lanrito.android.R;
import de.lanrito.android.business.Dokument;
import de.lanrito.android.business.persistance.PersistanceManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class UploadAnnotsRequest extends HttpRequest {

    private Dokument dokument;
    private String uploadId;

    public UploadAnnotsRequest(Dokument dokument, String uploadId, ResultListener listener) {
        this(dokument, uploadId, listener, null);
    }

    public UploadAnnotsRequest(Dokument dokument, String uploadId, ResultListener listener, ResultListener subListener) {
        // The document's getGuid value becomes lfdnr and uploadId becomes the unique suffix, so
        // the key is "UploadAnnotsRequest_<mandant id>_<uploadId>".
        super(dokument.getMandant(), dokument.getGuid(), new Date(), listener, subListener, uploadId);
        this.dokument = dokument;
        this.uploadId = uploadId;
    }

    public String getUrl() {
        if (getMandant().getServerVersion() == LanritoApplication.SERVER_VERSION_4) {
            return "filecatch_fdf";
        }
        else {
            return "filecatch_fdf.asp";
        }
    }

    public List<NameValuePair> getFormParams() {
        List<NameValuePair> formParams = new ArrayList<>();
        formParams.add(new BasicNameValuePair("UPLOAD_ID", uploadId));
        return formParams;
    }

    public boolean isGetRequest() {
        return false;
    }

    public boolean isMultipart() {
        return true;
    }

    /**
     * Each call runs the transform again and creates another temp file.
     */
    public File getFile() {
		File file = PersistanceManager.getInstance().getAnnotFile(dokument);
		try {
			StreamSource xfdf = new StreamSource(file);

			StreamSource tranxsl = new StreamSource(PersistanceManager.getInstance().openRawResource(R.raw.annots));

			File newfile = PersistanceManager.getInstance().getTempFile(".xfdf");
			StreamResult result = new StreamResult(new FileWriter(newfile));

			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer(tranxsl);

			transformer.transform(xfdf, result);
			return newfile;
		} catch(Exception e) {
			// The failure is only logged, and the untransformed file below is uploaded instead.
			Logger.log(getClass().getName(), "FEHLER", e);
		}
		return file;
    }

    /**
     * Requires a stored result. For an error response this is the placeholder "Fehler...", which
     * has no catchErr marker, so uploadSuccessfull then takes its missing-marker path.
     */
    public String getResponseContent() {
        return getResult().getContentAsString("UTF-8");
    }

    /**
     * true only when the body has "catchErr=" followed by 0. Any other number throws with that
     * code, and a missing marker throws with -1.
     */
    public boolean uploadSuccessfull() throws AnnotationSyncException {
        String content = getResponseContent();
        // The group takes all digits, so group(1) is the whole code; with no digits it is
        // empty and parseInt throws.
        Pattern p = Pattern.compile("catchErr=(\\d*)");
        Matcher m = p.matcher(content);
        // find stops at the first match, so any later catchErr in the body is ignored. A digit run
        // beyond the int range makes parseInt throw NumberFormatException rather than
        // AnnotationSyncException.
        if (m.find()) {
            int i = Integer.parseInt(m.group(1));
            if (i == 0) {
                return true;
            }
            else {
                throw new AnnotationSyncException(AnnotationSyncException.ANNOT_ERROR, i);
            }
        }
        throw new AnnotationSyncException(AnnotationSyncException.ANNOT_ERROR, AnnotationSyncException.UNKNOWN_ERROR);
    }

    public int getExpectedContentType() {
        return HttpResponse.CONTENTTYPE_TXT;
    }

}
