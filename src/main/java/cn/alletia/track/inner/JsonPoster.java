/*
 * Posts a UTF-8 JSON body over HttpURLConnection with optional extra headers and returns the reply
 * body decoded as UTF-8. Any status other than 200 becomes an HttpStatusException carrying that
 * status. The connection is disconnected in the finally block on every path.
 */
package cn.alletia.track.inner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 向广告后端 POST 一段 JSON，返回应答正文；非 200 应答抛出 {@link HttpStatusException}。
 */
public class JsonPoster {

    /**
     * Extends IOException so callers can catch HTTP status failures ahead of a generic catch.
     */
    public static class HttpStatusException extends IOException {
        public final int status;

        public HttpStatusException(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    public static String post(String url, String json, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            // Set before the caller's headers, so a map entry with the same name replaces it.
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = conn.getOutputStream();
            try {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            } finally {
                // The body is fully written and the stream closed before getResponseCode completes
                // the request and reads the status.
                IoUtils.close(out);
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpStatusException(status);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Reads up to 4096 bytes at a time and stops on a read result of 0 or -1.
                while ((n = in.read(buffer)) > 0) {
                    reply.write(buffer, 0, n);
                }
                return reply.toString("UTF-8");
            } finally {
                IoUtils.close(in);
            }
        } finally {
            conn.disconnect();
        }
    }
}
