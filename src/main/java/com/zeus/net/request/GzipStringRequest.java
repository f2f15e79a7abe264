/*
 * Volley request that sends a string body and returns the reply as a String. It gzips the body
 * when the caller's Content-Encoding header says gzip, and unzips the reply when the response
 * header says so. Caller-supplied headers replace Volley's defaults, and only HTTP 200 counts as
 * success.
 */
package com.zeus.net.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.zeus.core.impl.utils.ZipUtils;
import com.zeus.log.api.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class GzipStringRequest
        extends JsonRequest<String> {

    private static final String TAG = "GzipStringRequest";
    private Map<String, String> headers;
    private String mUrl;

    GzipStringRequest(int method, String url, String body, Map<String, String> headers, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
        this.mUrl = url;
        this.headers = headers;
        // 5000 ms initial timeout, at most one retry, backoff multiplier 1.0.
        setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
    }

    @Override
    public byte[] getBody() {
        // Compression depends only on the caller's header. If gzip throws, the plain body is sent
        // instead.
        if (this.headers != null && "gzip".equals(this.headers.get("Content-Encoding"))) {
            try {
                LogUtils.d(TAG, "[zip data] ");
                return ZipUtils.gzip(super.getBody());
            } catch (Exception e) {
                LogUtils.d(TAG, e.getMessage());
            }
        }
        return super.getBody();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null headers fall back to Volley's defaults. Otherwise the caller's map is sent as it
        // is, with nothing merged in.
        return this.headers != null ? this.headers : super.getHeaders();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
        String body;
        // Any other status, including other 2xx codes, is delivered as a ParseError rather than as
        // a body.
        if (networkResponse.statusCode != 200) {
            return Response.error(new ParseError(networkResponse));
        }
        Map<String, String> map = networkResponse.headers;
        String encoding = null;
        if (map != null) {
            encoding = map.get("Content-Encoding");
        }
        // A reply without a charset is read as UTF-8 (the JSON default), not Volley's ISO-8859-1.
        try {
            if ("gzip".equals(encoding)) {
                LogUtils.d(TAG, "[unzip data] ");
                body = new String(ZipUtils.unGzip(networkResponse.data), HttpHeaderParser.parseCharset(networkResponse.headers, "UTF-8"));
            } else {
                body = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // If the charset is not supported, the raw bytes are decoded with the platform default
            // charset; for a gzip reply these are the still-compressed bytes.
            body = new String(networkResponse.data);
        }
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }
}
