/*
 * Sends one HTTPS request to a given IP address under a separate host name, then turns the reply
 * into a callback result. requestByIp first opens a plain TCP socket to port 443 of the IP. It
 * then layers TLS over that socket with the host as the server name and checks the leaf
 * certificate's DNS SAN entries, or failing those its subject CN, against the host. Only after
 * that check does it write a hand-built HTTP/1.1 request. The reply is parsed byte by byte into a
 * status, lower-cased headers and a body, and dispatchResponse maps it onto onSuccess or onFailed;
 * any exception along the way becomes onFailed(-1, ...).
 */
package com.zeus.core.impl.endpoint;

import android.text.TextUtils;

import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.base.net.RequestMethod;
import com.zeus.core.impl.utils.ZipUtils;
import com.zeus.log.api.LogUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 单次 ip 直连请求能力: TCP+TLS 直连指定 ip，用 host 发 SNI/Host 头，且严格校验证书
 * CN/SAN。
 * <p>
 * 依次完成 socket.connect(ip,443) -> createSocket(host) 握手，再读取 HTTP 应答。
 */
abstract class IpDirectRequest {

    private static final String TAG = "IpDirectRequest";
    /**
     * 单次 ip 直连请求: TCP+TLS 直连指定 ip(并用 host 发 SNI/Host 头)，且严格校验证书
     * CN/SAN，完成 socket.connect(ip,443) -> createSocket(host) 握手后，
     * 再读取 HTTP 应答。
     */
    static void requestByIp(final String ip, final String host, final RequestMethod method,
                                   final String path, final Map<String, Object> header,
                                   final String body, final int connectTimeOut,
                                   final RequestCallback callback) {
        // Both references live outside the try so the finally block can close whichever layer
        // exists; sslSocket stays null if connect or createSocket throws.
        Socket socket = null;
        SSLSocket sslSocket = null;
        try {
            socket = new Socket();
            // connectTimeOut bounds the TCP connect here and is reused below as the read timeout.
            socket.connect(new InetSocketAddress(ip, 443), connectTimeOut);
            SSLSocketFactory ssf = HttpsURLConnection.getDefaultSSLSocketFactory();
            // Passing host rather than ip makes the handshake present host as the server name;
            // autoClose=true means closing sslSocket also closes the wrapped socket.
            sslSocket = (SSLSocket) ssf.createSocket(socket, host, 443, true);
            // Applies to the handshake and to every later read, so a stalled server ends in a
            // timeout exception that reaches the catch as onFailed(-1).
            sslSocket.setSoTimeout(connectTimeOut);
            // The handshake is forced here so the peer certificates exist before any request bytes
            // are written.
            sslSocket.startHandshake();
            Certificate[] peerCerts = sslSocket.getSession().getPeerCertificates();
            // The socket was opened by IP, so the host name is checked by hand; a mismatch throws,
            // no request is sent and the failure goes through the same catch.
            if (!verifyPeerHost(peerCerts, host)) {
                throw new IOException("certificate CN/SAN does not match " + host);
            }
            LogUtils.d(TAG, "[ip direct] cert verified for " + host + " via ip=" + ip);
            writeRequest(sslSocket.getOutputStream(), method, path, host, header, body);
            HttpResponse response = readResponse(sslSocket.getInputStream());
            LogUtils.d(TAG, "[ip direct] ip=" + ip + " responded status=" + response.statusCode
                    + ",contentType=" + response.contentType);
            // 状态码非 200 或 content-type 非 json -> 本次请求回调失败
            dispatchResponse(response, callback);
        } catch (Exception e) {
            // Every failure lands here, including certificate mismatch, timeouts and parse errors,
            // and the callback always gets code -1 because no HTTP status was read.
            LogUtils.w(TAG, "[ip direct request failed] ip=" + ip + ",msg=" + e.getMessage());
            if (callback != null) {
                callback.onFailed(-1, "[ip direct request failed] " + e.getMessage());
            }
        } finally {
            // Closing the TLS layer also closes the TCP socket through autoClose; the bare socket
            // is closed only when wrapping never happened.
            closeQuietly(sslSocket != null ? sslSocket : socket);
        }
    }

    /**
     * 读取一行: 按字节读到 \n 为止，忽略 \r。流已结束且无内容时返回 null。
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                break;
            }
            // A \r is dropped anywhere in the line, not only before \n, so the bytes a\rb read as
            // "ab".
            if (b == '\r') {
                continue;
            }
            buf.write(b);
        }
        // A line cut off by end of stream still returns its bytes. A blank line ended by \n
        // returns "" rather than null, which is how callers spot the end of the headers.
        if (b == -1 && buf.size() == 0) {
            return null;
        }
        return buf.toString("UTF-8");
    }

    /**
     * 读取并解析 HTTP 响应，返回 状态码 / content-type / body。
     */
    private static HttpResponse readResponse(InputStream rawIn) throws IOException {
        // readLine pulls one byte per call, hence the buffer. Headers and body must share this
        // same stream because the buffer may already hold body bytes.
        BufferedInputStream in = new BufferedInputStream(rawIn);
        String status = readLine(in);
        // End of stream before any byte, or a blank first line, both fail the request.
        if (TextUtils.isEmpty(status)) {
            throw new IOException("empty response");
        }
        int statusCode = parseStatusCode(status);
        Map<String, String> headers = new HashMap<>();
        String line;
        // Stops at the first blank line or end of stream; lines with no colon or a leading colon
        // are skipped, and a repeated header keeps its last value.
        while (!TextUtils.isEmpty(line = readLine(in))) {
            int idx = line.indexOf(':');
            if (idx > 0) {
                headers.put(line.substring(0, idx).trim().toLowerCase(Locale.US),
                        line.substring(idx + 1).trim());
            }
        }
        byte[] bodyBytes;
        String transferEncoding = headers.get("transfer-encoding");
        // Chunked encoding takes precedence over Content-Length when both are present.
        if (transferEncoding != null && transferEncoding.toLowerCase(Locale.US).contains("chunked")) {
            bodyBytes = readChunked(in);
        } else if (headers.containsKey("content-length")) {
            // An unparseable length becomes 0, which yields an empty body.
            bodyBytes = readFixed(in, parseContentLength(headers.get("content-length")));
        } else {
            // With neither header, the body runs to end of stream; this ends because the request
            // asked for Connection: close.
            bodyBytes = readAll(in);
        }
        // Gzip is only tried on a non-empty body, and a failed ZipUtils.unGzip keeps the raw
        // bytes.
        if (headers.containsKey("content-encoding")
                && headers.get("content-encoding").toLowerCase(Locale.US).contains("gzip")
                && bodyBytes.length > 0) {
            try {
                bodyBytes = ZipUtils.unGzip(bodyBytes);
            } catch (Exception e) {
                // 解压失败则按原字节处理
            }
        }
        HttpResponse response = new HttpResponse();
        response.statusCode = statusCode;
        response.contentType = headers.get("content-type");
        // The body is decoded as UTF-8 whatever charset the content-type names.
        response.body = new String(bodyBytes, "UTF-8");
        return response;
    }

    /**
     * Reads in 2048-byte pieces until end of stream; if the server keeps the connection open, this
     * ends only when the read timeout throws.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[2048];
        int n;
        while ((n = in.read(tmp)) != -1) {
            buf.write(tmp, 0, n);
        }
        return buf.toByteArray();
    }

    /**
     * Takes the second whitespace-separated token, so "HTTP/1.1 404 Not Found" gives 404; a single
     * token or a non-numeric code gives -1, which dispatchResponse reports as a failure.
     */
    private static int parseStatusCode(String statusLine) {
        try {
            String[] parts = statusLine.trim().split("\\s+");
            if (parts.length >= 2) {
                return Integer.parseInt(parts[1]);
            }
        } catch (Exception ignore) {
            // ignore
        }
        return -1;
    }

    /**
     * Case-insensitive substring test, so "Application/JSON; charset=utf-8" matches.
     */
    private static boolean isJsonContentType(String contentType) {
        return contentType != null && contentType.toLowerCase(Locale.US).contains("application/json");
    }

    private static int parseContentLength(String value) {
        try {
            // Any parse failure maps to 0 rather than throwing.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 证书主机名校验: 用 host 匹配证书 CN/SAN(支持 *. 通配并禁止跨多级)。
     */
    private static boolean verifyPeerHost(Certificate[] peerCertificates, String host) {
        if (peerCertificates == null || peerCertificates.length == 0 || TextUtils.isEmpty(host)) {
            return false;
        }
        // Only the first certificate, the server's own, is checked; the rest of the chain is not
        // read here.
        Certificate cert = peerCertificates[0];
        if (!(cert instanceof X509Certificate)) {
            return false;
        }
        // One matching name is enough.
        for (String name : getHostNames((X509Certificate) cert)) {
            if (hostMatches(name, host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 取证书的 dNSName(SAN type=2)，若无 SAN 则退回提取 Subject 的 CN。
     */
    private static List<String> getHostNames(X509Certificate cert) {
        List<String> names = new ArrayList<>();
        try {
            Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            if (sans != null) {
                for (List<?> san : sans) {
                    if (san == null || san.size() < 2) {
                        continue;
                    }
                    Object type = san.get(0);
                    Object value = san.get(1);
                    // Type 2 is dNSName in the X.509 SAN list, so IP-address and other entries are
                    // ignored.
                    if (type instanceof Integer && ((Integer) type) == 2 && value instanceof String) {
                        names.add((String) value);
                    }
                }
            }
        } catch (Exception e) {
            // A failure to read SANs is only logged, and the CN fallback below still runs.
            LogUtils.w(TAG, "[read SAN failed] " + e.getMessage());
        }
        // CN is used only when no DNS name was collected, for example when a certificate carries
        // only IP SANs.
        if (names.isEmpty()) {
            String cn = extractCommonName(cert.getSubjectX500Principal().getName());
            if (!TextUtils.isEmpty(cn)) {
                names.add(cn);
            }
        }
        return names;
    }

    /**
     * 从 DN 中解析 CN 值，如 "CN=example.com,O=..." -> "example.com"。
     */
    private static String extractCommonName(String dn) {
        if (TextUtils.isEmpty(dn)) {
            return null;
        }
        // Returns the rest of the first comma-separated part whose upper-cased form starts with
        // CN=, so "O=Org,cn=api.test" gives "api.test"; commas are split without regard to
        // escaping.
        for (String part : dn.split(",")) {
            String p = part.trim();
            if (p.toUpperCase(Locale.US).startsWith("CN=")) {
                return p.substring(3);
            }
        }
        return null;
    }

    /**
     * 证书主机名匹配: 精确匹配，或 *. 通配(仅一级子域，不跨多级，不含顶级)。
     */
    private static boolean hostMatches(String pattern, String host) {
        if (TextUtils.isEmpty(pattern) || TextUtils.isEmpty(host)) {
            return false;
        }
        // Both sides are trimmed and lower-cased, so matching ignores case.
        pattern = pattern.trim().toLowerCase(Locale.US);
        host = host.trim().toLowerCase(Locale.US);
        if (pattern.equals(host)) {
            return true;
        }
        // For "*.example.com", the suffix is ".example.com". "a.example.com" leaves prefix "a" and
        // matches, "a.b.example.com" leaves "a.b" and fails, and "example.com" lacks the suffix
        // and fails; any other wildcard form only matches exactly.
        if (pattern.startsWith("*.")) {
            String suffix = pattern.substring(1); // ".example.com"
            if (host.endsWith(suffix)) {
                String prefix = host.substring(0, host.length() - suffix.length());
                return !TextUtils.isEmpty(prefix) && !prefix.contains(".");
            }
        }
        return false;
    }

    /**
     * 写入 HTTP(HTTP/1.1) 请求报文。
     */
    private static void writeRequest(OutputStream out, RequestMethod method, String path,
                                     String host, Map<String, Object> header, String body)
            throws IOException {
        // A null or empty body sends neither a body nor a Content-Length header.
        byte[] bodyBytes = TextUtils.isEmpty(body) ? null : body.getBytes("UTF-8");
        StringBuilder sb = new StringBuilder();
        // Every method other than POST goes out as GET.
        sb.append(method == RequestMethod.POST ? "POST" : "GET").append(' ')
                .append(TextUtils.isEmpty(path) ? "/" : path).append(" HTTP/1.1\r\n");
        sb.append("Host: ").append(host).append("\r\n");
        // Asking the server to close after replying is what lets readAll treat end of stream as
        // the end of the body.
        sb.append("Connection: close\r\n");
        if (header != null) {
            for (Map.Entry<String, Object> e : header.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                // Caller headers with these names, in any case, are dropped so the values this
                // method writes are not duplicated.
                if ("Host".equalsIgnoreCase(e.getKey())
                        || "Connection".equalsIgnoreCase(e.getKey())
                        || "Content-Length".equalsIgnoreCase(e.getKey())) {
                    continue;
                }
                sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
        }
        if (bodyBytes != null) {
            // The length counts UTF-8 bytes, not characters: a one-character body "中" sends
            // Content-Length: 3.
            sb.append("Content-Length: ").append(bodyBytes.length).append("\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
        if (bodyBytes != null) {
            out.write(bodyBytes);
        }
        out.flush();
    }

    /**
     * 按 Content-Length 精确读取 body 定长字节。
     */
    private static byte[] readFixed(InputStream in, int length) throws IOException {
        if (length <= 0) {
            return new byte[0];
        }
        byte[] buf = new byte[length];
        int offset = 0;
        // read may return fewer bytes than asked, hence the loop. End of stream stops it early,
        // and only the bytes received are returned: asked for 100 with 60 arriving gives a 60-byte
        // array.
        while (offset < length) {
            int n = in.read(buf, offset, length - offset);
            if (n == -1) {
                break;
            }
            offset += n;
        }
        if (offset == length) {
            return buf;
        }
        byte[] trimmed = new byte[offset];
        System.arraycopy(buf, 0, trimmed, 0, offset);
        return trimmed;
    }

    /**
     * 读取 chunked 分块编码的 body 并拼接。
     */
    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        String line;
        while ((line = readLine(in)) != null) {
            // A size line such as "1a;ext=x" is cut to "1a" and parsed as 26 bytes.
            int semi = line.indexOf(';');
            if (semi >= 0) {
                line = line.substring(0, semi);
            }
            line = line.trim();
            int size;
            try {
                // A size line that is not hex ends the body silently with what was collected so
                // far.
                size = Integer.parseInt(line, 16);
            } catch (NumberFormatException e) {
                break;
            }
            // A zero size marks the last chunk; one more line is consumed, which is the blank line
            // when no trailers follow.
            if (size <= 0) {
                readLine(in); // 末尾 trailer/空行
                break;
            }
            buf.write(readFixed(in, size));
            readLine(in); // 每个 chunk 后的 CRLF
        }
        return buf.toByteArray();
    }

    /**
     * 校验 http status=200 且 content-type 为 json，成功传 body，否则 onFailed。
     */
    private static void dispatchResponse(HttpResponse resp, RequestCallback callback) {
        // Without a callback the parsed response is discarded.
        if (callback == null) {
            return;
        }
        // Only status 200 with a JSON content type reaches onSuccess; a 200 with another type and
        // any other status fail with that status code.
        if (resp.statusCode == 200 && isJsonContentType(resp.contentType)) {
            callback.onSuccess(resp.body);
        } else if (resp.statusCode == 200) {
            callback.onFailed(resp.statusCode, "unexpected content-type: " + resp.contentType);
        } else {
            callback.onFailed(resp.statusCode, "http status=" + resp.statusCode);
        }
    }

    /**
     * Close errors are swallowed so the finally block cannot throw.
     */
    private static void closeQuietly(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignore) {
            // ignore
        }
    }

    /**
     * HTTP 报文解析结果: 状态码 / content-type / body。
     */
    private static final class HttpResponse {

        /**
         * -1 when the status line could not be parsed.
         */
        int statusCode;
        String contentType;
        String body;
    }
}
