/*
 * Holds, without setters, the result of one HTTP call: either content (type code, bytes and/or
 * file, checksum) or an error code with a message. The content constructor leaves errorCode at
 * NO_ERROR, so errorOccured is false. The error constructor leaves contentType at 0, which equals
 * CONTENTTYPE_UNKNOWN, and leaves the content fields null. HttpRequest.setResult and the request
 * subclasses read it through the getters.
 */
package de.lanrito.android.net;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class HttpResponse {

    /**
     * Content type codes returned by HttpRequest.getExpectedContentType; CONTENTTYPE_IGNORE is
     * what LoginRequest reports.
     */
    public static final int CONTENTTYPE_IGNORE  =  -1;
    public static final int CONTENTTYPE_UNKNOWN =   0;
    public static final int CONTENTTYPE_XML     =   1;
    public static final int CONTENTTYPE_PDF     =   2;
    public static final int CONTENTTYPE_PNG     =   3;
    public static final int CONTENTTYPE_TXT     =   4;

    /**
     * Only NO_ERROR (0) counts as success in errorOccured, and every other code marks an error
     * response.
     */
    public static final int NO_ERROR                =  0;
    public static final int ERROR_UNKNOWN_ERROR     =  1;
    public static final int ERROR_LOGIN_FAILED      =  2;
    public static final int ERROR_NO_AUTH           =  3;
    public static final int ERROR_NOT_AVAILABLE     =  4;
    public static final int ERROR_HOST_UNKNOWN      =  5;
    public static final int ERROR_CONNECTION_REFUSED=  6;
    public static final int ERROR_RESPONSE_TIMEOUT  =  7;
    public static final int ERROR_UNREACHABLE       =  8;
    public static final int ERROR_LOGIN_NEEDED      =  9;
    public static final int ERROR_SSL_ERROR         = 10;
    public static final int ERROR_SERVER_ERROR      = 11;
    public static final int ERROR_MTAN_NEEDED       = 12;
    public static final int ERROR_MTAN_ERROR        = 13;
    public static final int ERROR_MTAN_REG          = 14;
    public static final int ERROR_CONNECTION_RESET  = 15;
    public static final int ERROR_NO_APP_XML        = 16;
    public static final int ERROR_CHPWD_NEEDED      = 17;
    public static final int ERROR_XML_PARSER_ERROR  = 18;
    public static final int ERROR_MTAN_INIT         = 19;

    private int contentType;
    private byte[] contentBytes;
    private File contentFile;
    private String checksum;
    private int errorCode = NO_ERROR;
    private String errorMsg = null;

    /**
     * Either contentFile or contentBytes may be null; getContentAsString reads only the bytes.
     */
    public HttpResponse(int contentType, File contentFile, byte[] contentBytes, String checksum) {
        this.contentType = contentType;
        this.contentFile = contentFile;
        this.contentBytes = contentBytes;
        this.checksum = checksum;
    }

    public HttpResponse(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }


    public int getContentType() {
        return contentType;
    }

    public File getContentAsFile() {
        return contentFile;
    }


    /**
     * On error it returns the fixed text "Fehler..." instead of content, so readers such as
     * UploadAnnotsRequest find no server marker in it. Otherwise contentBytes must be non-null,
     * and an unknown charset name falls back to the platform default charset.
     */
    public String getContentAsString(String encoding) {
        if (errorOccured()) return "Fehler...";
        String result;
        try {
            result = new String(contentBytes, encoding);
        } catch (UnsupportedEncodingException e) {
            result = new String(contentBytes);
        }
        return result;
    }


    public String getChecksum() {
        return checksum;
    }

    public boolean errorOccured() {
        return errorCode != NO_ERROR;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMsg;
    }

}
