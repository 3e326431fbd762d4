/*
 * Builds target URIs and sends single HTTP calls through OkHttp, returning a size-bounded Result
 * snapshot. resolve joins a base URL and sub-path and validates them through
 * ConnectorHostGuard.checkUrl; send builds the request and takes one of two shared clients. Each
 * client's DNS hook re-resolves through validatedAddresses, so the sockets open only to addresses
 * that passed the policy. The body is read up to maxReadBytes, and Result then offers status
 * helpers, binary detection and character-limited UTF-8 decoding. Redirects are not followed, so
 * callers see 3xx codes and the Location header themselves.
 */
package com.telletro.infra.harness.connector.adapter.support;

import com.telletro.infra.harness.connector.access.ConnectorAccessException;
import com.telletro.infra.harness.connector.config.ConnectorProperties;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.extern.slf4j.Slf4j;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * REST HTTP 传输层：纯 OkHttp 直连技术面。
 *
 * <p>提供 URL 拼装与地址安全校验（{@link ConnectorHostGuard}）、超时收敛、响应体读限额、
 * 二进制内容判定，以及发送任意方法/路径、载荷与自定义请求头的请求。</p>
 *
 * <p>经自定义 DNS 自行解析目标主机并逐地址校验安全策略（防 DNS rebind），
 * 拒绝对链路本地（含云元数据）/通配/组播/非法地址发起请求。客户端按 TLS 策略分两个单例，复用
 * 连接池。</p>
 */
@Slf4j
@Component
public class RestTransport {

    /** 内容类型提示：命中任一视为文本。大小写不敏感匹配。 */
    private static final List<String> TEXT_HINTS = List.of(
            "text/", "json", "xml", "yaml", "javascript", "csv", "html", "x-www-form-urlencoded");
    /** 二进制探针大小：响应体前 N 字节内出现 NUL 即视为二进制。 */
    private static final int BINARY_PROBE_BYTES = 8000;

    @Autowired
    private ConnectorProperties properties;

    @Autowired
    private ConnectorHostGuard hostGuard;

    /**
     * Each client is built lazily on first use with double-checked locking; volatile makes the
     * built instance visible to other threads. Timeout or TLS settings changed after that first
     * build do not reach an existing client.
     */
    private volatile OkHttpClient strictClient;
    private volatile OkHttpClient insecureClient;

    /** HTTP 响应快照（已读限额、未做内容解码）。 */
    public record Result(int status, String reason, byte[] content, String contentType,
                         String location, boolean truncated, long costMs) {

        public boolean ok() {
            return status >= 200 && status < 300;
        }

        public boolean redirected() {
            return status >= 300 && status < 400;
        }

        public int size() {
            return content == null ? 0 : content.length;
        }

        /** 据 Content-Type 与正文字节判定是否为二进制内容。 */
        public boolean looksBinary() {
            // A text hint in Content-Type decides the result before any bytes are checked, so
            // "application/json" counts as text even if the body contains NUL bytes.
            String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
            for (String hint : TEXT_HINTS) {
                if (ct.contains(hint)) {
                    return false;
                }
            }
            if (content == null) {
                return false;
            }
            // Only the first 8000 bytes are probed: in a 20000-byte body whose first NUL is at
            // index 9000, the body is treated as text.
            int probe = Math.min(content.length, BINARY_PROBE_BYTES);
            for (int i = 0; i < probe; i++) {
                if (content[i] == 0) {
                    return true;
                }
            }
            return false;
        }

        /** 按字符上限 {@code maxChars} 解码为 UTF-8 文本，必要时截断并如实标记。 */
        public Decoded text(int maxChars) {
            // An empty body still carries the transport's truncated flag.
            if (content == null || content.length == 0) {
                return new Decoded("", truncated);
            }
            String full = new String(content, StandardCharsets.UTF_8);
            boolean cut = truncated;
            // For example, with 1500 decoded chars and maxChars 1000, the first 1000 are kept and
            // cut becomes true even if the byte read was complete.
            if (full.length() > maxChars) {
                full = full.substring(0, maxChars);
                cut = true;
            }
            return new Decoded(full, cut);
        }
    }

    /** 已按字符上限解码的响应文本。 */
    public record Decoded(String value, boolean truncated) {
    }

    /**
     * 拼装并校验目标 URI：{@code baseUrl} + 可选 {@code subPath}，APPEND 语义拼装并做协议与
     * 地址安全校验。
     */
    public URI resolve(String baseUrl, String subPath) {
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new ConnectorAccessException("连接器缺少目标地址（baseUrl / apiServer / endpoint 为空）");
        }
        String base = baseUrl.trim().replaceAll("/+$", "");
        String sub = subPath == null ? "" : subPath.trim().replaceAll("^/+", "");
        String target = sub.isEmpty() ? base : base + "/" + sub;
        return hostGuard.checkUrl(target);
    }

    /**
     * 发送原始 HTTP 请求，返回已读限额的响应快照；{@code method} 为空默认 GET，
     * GET/HEAD 不携带请求体。目标主机经 {@link ConnectorHostGuard} 逐地址校验，并收敛超时。
     *
     * @param insecureTls 是否采用自签容忍客户端（仅当全局开关放行时生效）
     */
    public Result send(URI uri, String method, byte[] payload, String contentType,
                       Map<String, String> headers, boolean insecureTls) {
        // A null or blank method becomes GET, and "post" becomes POST.
        String verb = method == null || method.isBlank() ? "GET" : method.trim().toUpperCase(Locale.ROOT);
        byte[] body = payload == null ? new byte[0] : payload;
        // A body is attached for any method except GET and HEAD when the payload is non-empty, and
        // for POST, PUT, PATCH, PROPPATCH and REPORT even when it is empty, because OkHttp rejects
        // those methods without a body. DELETE with an empty payload therefore sends none.
        boolean withBody = !"GET".equals(verb) && !"HEAD".equals(verb)
                && (body.length > 0 || List.of("POST", "PUT", "PATCH", "PROPPATCH", "REPORT").contains(verb));

        long started = System.currentTimeMillis();
        Request.Builder builder = new Request.Builder().url(uri.toString());
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getKey() == null || h.getKey().isBlank() || h.getValue() == null) {
                    continue;
                }
                // header() replaces any earlier value for the same name. Keys are trimmed but
                // values are not, and entries with blank keys or null values are skipped.
                builder.header(h.getKey().trim(), h.getValue());
            }
        }
        builder.method(verb, withBody ? RequestBody.create(mediaTypeOf(contentType), body) : null);

        // Closing the Response in try-with-resources releases the connection back to the client's
        // pool.
        try (Response response = clientFor(insecureTls).newCall(builder.build()).execute()) {
            byte[] content = readLimited(response.body());
            // The flag is set when the bytes read reach the limit, because readLimited stops at
            // exactly maxReadBytes.
            boolean truncated = content.length >= properties.getHttp().getMaxReadBytes();
            return new Result(response.code(),
                    response.message() == null ? "" : response.message(),
                    content,
                    nullToEmpty(response.header("Content-Type")),
                    nullToEmpty(response.header("Location")),
                    truncated,
                    System.currentTimeMillis() - started);
        } catch (ConnectorAccessException e) {
            // Access errors are rethrown as they are, so their message is not wrapped twice. All
            // other failures, including a DNS policy rejection that OkHttp reports as an
            // IOException, are wrapped with the verb and URI.
            throw e;
        } catch (Exception e) {
            throw new ConnectorAccessException(verb + " " + uri + " 请求失败：" + describe(e), e);
        }
    }

    /** 载荷字节（UTF-8）；空载荷返回空数组，调用方据此决定是否携带请求体。 */
    public byte[] payloadBytes(String payload) {
        return payload == null ? new byte[0] : payload.getBytes(StandardCharsets.UTF_8);
    }

    /** 响应正文内联返回的字符上限（取自配置）。 */
    public int maxInlineChars() {
        return properties.getHttp().getResponseMaxChars();
    }

    // ========== 内部 ==========

    private OkHttpClient clientFor(boolean insecureTls) {
        // The permissive client is used only when the caller asks for it and the global switch
        // allows it; otherwise the strict client is used without any error.
        if (insecureTls && properties.getHttp().isAllowInsecureTls()) {
            OkHttpClient c = insecureClient;
            if (c != null) {
                return c;
            }
            synchronized (this) {
                if (insecureClient == null) {
                    insecureClient = build(true);
                }
                return insecureClient;
            }
        }
        return strict();
    }

    private OkHttpClient strict() {
        OkHttpClient c = strictClient;
        if (c != null) {
            return c;
        }
        synchronized (this) {
            if (strictClient == null) {
                strictClient = build(false);
            }
            return strictClient;
        }
    }

    private OkHttpClient build(boolean allowInsecure) {
        // The single timeout applies to connect, read and write, and the whole call gets four
        // times as long: 5000 ms gives a 20000 ms call limit.
        int timeout = properties.getHttp().getTimeoutMs();
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .connectTimeout(Duration.ofMillis(timeout))
                .readTimeout(Duration.ofMillis(timeout))
                .writeTimeout(Duration.ofMillis(timeout))
                .callTimeout(Duration.ofMillis(timeout * 4L))
                // 自定义 DNS 在每次连接解析时即刻逐地址校验，无二次解析（防 DNS rebind）
                .dns(this::lookup)
                .followRedirects(false)
                .followSslRedirects(false);

        // The trust manager accepts any certificate chain, and the hostname verifier accepts any
        // name. The warning is logged each time this client is built.
        if (allowInsecure) {
            TrustManager[] trustAll = new TrustManager[]{new PermissiveTrustManager()};
            try {
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, trustAll, new SecureRandom());
                b.sslSocketFactory(ssl.getSocketFactory(), (X509TrustManager) trustAll[0]);
                b.hostnameVerifier((hostname, session) -> true);
            } catch (Exception e) {
                throw new ConnectorAccessException("构造宽松 TLS 客户端失败：" + describe(e), e);
            }
            log.warn("[ConnectorRest] 自签证书兼容客户端已启用，证书与主机名将不再校验"
                    + "（生产请置 telletro.connector.http.allow-insecure-tls=false 并配置正规证书）");
        }
        return b.build();
    }

    /** OkHttp 自定义 DNS：自行解析 + 策略校验，绕开系统解析阶段的二次解析/DNS rebind。 */
    private List<InetAddress> lookup(String hostname) throws UnknownHostException {
        try {
            // OkHttp's Dns contract signals failure with UnknownHostException, so a policy or
            // resolution rejection is turned into one and carries the guard's message.
            return hostGuard.validatedAddresses(hostname);
        } catch (ConnectorAccessException e) {
            // 策略拒绝转为 UnknownHostException 抛出，OkHttp 视作解析失败
            throw new UnknownHostException(e.getMessage());
        }
    }

    private static MediaType mediaTypeOf(String contentType) {
        // A missing content type defaults to JSON in UTF-8; a string that MediaType.parse cannot
        // read falls back to octet-stream.
        if (contentType == null || contentType.isBlank()) {
            return MediaType.parse("application/json; charset=utf-8");
        }
        MediaType mt = MediaType.parse(contentType.trim());
        return mt == null ? MediaType.parse("application/octet-stream") : mt;
    }

    private byte[] readLimited(ResponseBody body) throws Exception {
        if (body == null) {
            return new byte[0];
        }
        int max = properties.getHttp().getMaxReadBytes();
        try (InputStream in = body.byteStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream(8192)) {
            byte[] buf = new byte[8192];
            int total = 0;
            int read;
            // With max 10000 and 8192-byte reads, the first pass keeps 8192 and the second keeps
            // 1808, then the loop stops. Anything beyond that is left unread when the stream
            // closes.
            while (total < max && (read = in.read(buf)) > 0) {
                int allow = Math.min(read, max - total);
                out.write(buf, 0, allow);
                total += allow;
            }
            return out.toByteArray();
        }
    }

    /** 路径（不含查询串）是否含 "." / ".." 路径段（含 %2e 编码形式）：这样的路径解析后可越出前缀。 */
    public static boolean hasDotSegment(String pathOnly) {
        // Lowercasing first lets "%2E" match too, and the appended "/" lets a trailing segment
        // match. For example, "/a/%2E%2E/b" becomes "/a/../b/" and is caught, while "/a/..b/" is
        // not.
        return (pathOnly.toLowerCase(Locale.ROOT).replace("%2e", ".") + "/").matches(".*/\\.{1,2}/.*");
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private String describe(Exception e) {
        // Walks the cause chain until it finds a non-blank message, and falls back to the
        // exception's simple class name if none has one.
        String msg = e.getMessage();
        Throwable cause = e.getCause();
        while ((msg == null || msg.isBlank()) && cause != null) {
            msg = cause.getMessage();
            cause = cause.getCause();
        }
        return (msg == null || msg.isBlank()) ? e.getClass().getSimpleName() : msg;
    }

    /** 放行证书链校验的 TrustManager（仅自签容忍模式使用）。 */
    private static final class PermissiveTrustManager implements X509TrustManager {
        /**
         * Both checks return without inspecting the chain, so every certificate is accepted, and
         * an empty accepted-issuers array is returned.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            // 放行
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            // 放行
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

}
