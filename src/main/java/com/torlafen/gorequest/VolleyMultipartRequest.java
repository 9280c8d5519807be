/*
 * Builds the multipart body itself, because a plain Volley request sends only form-encoded params.
 * getBody writes every text part first, then every file part, then the closing delimiter, all
 * separated by the boundary that getBodyContentType announces in the header. Subclasses supply the
 * parts by overriding getParams and getByteData. The reply is not parsed: the whole
 * NetworkResponse is handed to the listener on delivery.
 */
package com.torlafen.gorequest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A Volley request whose body is multipart/form-data: one text part for each entry of
 * getParams() and one file part for each entry of getByteData(). The raw reply goes to the
 * listener.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    private static final String CRLF = "\r\n";
    /**
     * Fixed when the request is built, so the header and the body use the same boundary; it must
     * not occur inside any part's content.
     */
    private final String boundary = "gorequest" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * File parts to send, keyed by form field name; none by default.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // Subclasses override this; null means the body carries text parts only.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // A null value is sent as an empty part, not as the text "null".
                    String value = entry.getValue() == null ? "" : entry.getValue();
                    writeString(bos, "--" + boundary + CRLF
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + CRLF + CRLF);
                    writeString(bos, value + CRLF);
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    writeString(bos, "--" + boundary + CRLF
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + part.fileName + "\"" + CRLF
                            + "Content-Type: " + part.type + CRLF + CRLF);
                    // File bytes go in raw, with no text encoding applied.
                    bos.write(part.content);
                    writeString(bos, CRLF);
                }
            }
            // The trailing "--" ends the body: for a boundary of gorequest123 the last line is
            // "--gorequest123--" and CRLF.
            writeString(bos, "--" + boundary + "--" + CRLF);
        } catch (IOException e) {
            // getBody may throw only AuthFailureError, so the encoding failure is wrapped in that
            // type.
            throw new AuthFailureError("Unable to build multipart body", e);
        }
        return bos.toByteArray();
    }

    private void writeString(ByteArrayOutputStream bos, String str) throws IOException {
        // Headers and text values use the request's params encoding, the same one Volley uses for
        // form params.
        bos.write(str.getBytes(getParamsEncoding()));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Succeeds with the response as it came, with a cache entry built from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /**
     * A file part: its file name, bytes and content type (for example "image/jpeg").
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
