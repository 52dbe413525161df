/*
 * Builds a multipart/form-data body for the HttpClient library. Text parts are encoded at once
 * into an in-memory buffer, while file parts keep only their header bytes and File until writeTo
 * streams the file. The body is always the buffered text parts, then the file parts in insertion
 * order, then the closing boundary, whatever order addPart was called in. getContentLength adds up
 * the same pieces, so the two methods must change together.
 */
package de.lanrito.android.net;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class MultipartEntity implements HttpEntity {

    /**
     * 64 allowed boundary characters; the constructor draws 30 of them at random for each entity.
     */
    private final static char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private final static String CRLF_STR = "\r\n";
    private final static byte[] CRLF = CRLF_STR.getBytes();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final List<FilePart> fileParts = new ArrayList<FilePart>();
    private final String boundary;
    private final String encoding;
    private final byte[] boundaryLine;
    private final byte[] boundaryEnd;

    public MultipartEntity(List<NameValuePair> formParams, String encoding) {
        this.encoding = encoding;

        StringBuilder sb = new StringBuilder();
        Random rand = new Random();
        for (int j=0; j<30; j++) {
            sb.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);;
        }
        boundary = sb.toString();

        // Each part opens with "--boundary\r\n", and the body ends with "--boundary--\r\n", which
        // is 36 bytes for the 30-character boundary.
        boundaryLine = ("--" + boundary + CRLF_STR).getBytes();
        boundaryEnd = ("--" + boundary + "--" + CRLF_STR).getBytes();

        if (formParams != null) {
            for (NameValuePair kv : formParams) {
                addPart(kv.getName(), kv.getValue());
            }
        }
    }

    public MultipartEntity(String encoding) {
        this(null, encoding);
    }

    /**
     * Writes the boundary line, Content-Disposition, a text/plain Content-Type naming the charset,
     * a blank line, the value bytes in that charset, and CRLF. Header lines use the platform
     * default charset, and value must be non-null.
     */
    public void addPart(String key, String value) {
        byte[] data;
        try {
            out.write(boundaryLine);
            data = ("Content-Disposition: form-data; name=\"" + key + "\"" + CRLF_STR).getBytes();
            out.write(data);
            data = ("Content-Type: text/plain; charset=" + encoding + CRLF_STR).getBytes();
            out.write(data);
            out.write(CRLF);
            out.write(value.getBytes(encoding));
            out.write(CRLF);
        }
        catch (IOException e) {
        }
    }

    /**
     * The header, including file.getName(), is built now, but the file itself is read only in
     * getContentLength and writeTo, so it must exist and stay unchanged until the body is sent.
     */
    public void addPart(String key, File value) {
        FilePart filePart = new FilePart(key, value);
        fileParts.add(filePart);
    }


    /**
     * Example: 200 buffered bytes plus one file part with a 150-byte header and a 1000-byte file
     * give 200 + 150 + 1000 + 2 + 36 = 1388.
     */
    public long getContentLength() {
        long contentLen = out.size();
        for (FilePart filePart : fileParts) {
            long len = filePart.getTotalLength();
            if (len < 0) {
                return -1;
            }
            contentLen += len;
        }
        contentLen += boundaryEnd.length;
        return contentLen;
    }

    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public void writeTo(OutputStream out) throws IOException {

        this.out.writeTo(out);

        for (FilePart filePart : fileParts) {
            filePart.writeTo(out);
        }

        out.write(boundaryEnd);

    }

    /**
     * Not streaming and not chunked, because the body size is known in advance from
     * getContentLength.
     */
    public boolean isStreaming() {
        return false;
    }

    public boolean isRepeatable() {
        return false;
    }

    public boolean isChunked() {
        return false;
    }

    /**
     * isStreaming is always false, so this never throws and does nothing.
     */
    public void consumeContent() throws java.io.IOException,UnsupportedOperationException {
        if (isStreaming()) {
            throw new UnsupportedOperationException("not implemented");
        }
    }

    @Override
    public InputStream getContent() throws java.io.IOException,UnsupportedOperationException {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }


    /**
     * An inner class, so its header can reuse the enclosing entity's boundaryLine.
     */
    private class FilePart {
        public byte[] header;
        public File file;

        public FilePart(String key, File file) {
            this.header = createHeader(key, file.getName());
            this.file = file;
        }

        /**
         * Part header: the boundary line, Content-Disposition with name and filename, an
         * octet-stream type, binary transfer encoding, then the blank line before the raw bytes.
         */
        private byte[] createHeader(String key, String filename) {
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            byte[] data;
            try {
                res.write(boundaryLine);
                data = ("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + filename + "\"" + CRLF_STR).getBytes();
                res.write(data);
                data = ("Content-Type: application/octet-stream" + CRLF_STR).getBytes();
                res.write(data);
                data = ("Content-Transfer-Encoding: binary" + CRLF_STR).getBytes();
                res.write(data);
                res.write(CRLF);
            }
            catch (IOException e) {

            }
            return res.toByteArray();
        }

        /**
         * Header plus file bytes plus the trailing CRLF, matching exactly what writeTo emits.
         */
        public long getTotalLength() {
            long contentLength = file.length() + CRLF.length;
            return header.length + contentLength;
        }

        /**
         * Copies the file in 4096-byte chunks between the header and the closing CRLF.
         */
        public void writeTo(OutputStream out) throws IOException {
            out.write(header);

            FileInputStream fis = new FileInputStream(file);
            byte[] tmp = new byte[4096];
            int l;
            while ((l = fis.read(tmp)) != -1) {
                out.write(tmp, 0, l);
            }
            out.write(CRLF);
            out.flush();
            try {
                fis.close();
            }
            catch (Exception e) {}
        }

    }

}
