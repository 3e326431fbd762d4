/*
 * Signs an outgoing request with AWS Signature Version 4 (header form). sign builds the canonical
 * request from the method, the URI's path and query, the host, the extra headers and the payload
 * hash, derives the signing key from the secret, date, region and service, and returns the headers
 * to send: the extra headers, host, x-amz-date, x-amz-content-sha256 and authorization.
 * canonicalizeQuery turns a raw query string into the sorted, RFC 3986-encoded form that both the
 * URL and the signature use.
 */
package com.telletro.infra.harness.connector.adapter.support;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS Signature V4 签名工具（S3 兼容对象存储）。
 */
public final class AwsSigV4Signer {

    /**
     * Used both as the first line of the string to sign and as the prefix of the authorization
     * header, so the two always match.
     */
    private static final String ALGORITHM = "AWS4-HMAC-SHA256";
    /**
     * The first eight characters of the formatted value are the yyyyMMdd date used in the scope
     * and in key derivation.
     */
    private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    private AwsSigV4Signer() {
    }

    /**
     * 计算签名并返回需附加到请求上的全部请求头（小写键）。
     */
    public static Map<String, String> sign(String method, String service, String region,
                                           String accessKey, String secretKey, URI uri,
                                           Map<String, String> extraHeaders, byte[] payload) {
        // The time is read once, so the x-amz-date header, the scope date and the signing key all
        // come from the same instant.
        String amzDate = ZonedDateTime.now(ZoneOffset.UTC).format(AMZ_DATE);
        String date = amzDate.substring(0, 8);
        // A null payload is hashed as zero bytes, so a bodiless request still gets a payload hash.
        String payloadHash = hex(sha256(payload == null ? new byte[0] : payload));

        // The TreeMap keeps headers sorted by lowercase name, which is the order both the
        // canonical headers and the SignedHeaders list need. Names that differ only by case or
        // surrounding spaces collapse into one entry, and the later one wins.
        TreeMap<String, String> signed = new TreeMap<>();
        if (extraHeaders != null) {
            // Values are trimmed, runs of whitespace are folded to one space, and null becomes
            // empty.
            extraHeaders.forEach((k, v) -> signed.put(k.trim().toLowerCase(Locale.ROOT),
                    v == null ? "" : v.trim().replaceAll("\\s+", " ")));
        }
        // These three are put after the extra headers, so they replace any caller entry of the
        // same name.
        signed.put("host", hostOf(uri));
        signed.put("x-amz-date", amzDate);
        signed.put("x-amz-content-sha256", payloadHash);

        // Every header line ends in a newline, and the '\n' added after the block below leaves a
        // blank line before the signed header list.
        StringBuilder canonicalHeaders = new StringBuilder();
        for (Map.Entry<String, String> h : signed.entrySet()) {
            canonicalHeaders.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        }
        String signedHeaders = String.join(";", signed.keySet());
        String canonicalRequest = method.toUpperCase(Locale.ROOT) + '\n'
                + canonicalPath(uri.getRawPath()) + '\n'
                + canonicalizeQuery(uri.getRawQuery()) + '\n'
                + canonicalHeaders + '\n'
                + signedHeaders + '\n'
                + payloadHash;

        String scope = date + "/" + region + "/" + service + "/aws4_request";
        String stringToSign = ALGORITHM + '\n' + amzDate + '\n' + scope + '\n'
                + hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));

        // Each HMAC step keys the next one: date, then region, then service, then aws4_request.
        // Changing the order or any value gives a different signature.
        byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), date);
        key = hmac(key, region);
        key = hmac(key, service);
        key = hmac(key, "aws4_request");
        String signature = hex(hmac(key, stringToSign));

        // Copying the sorted map into a LinkedHashMap keeps the sorted order, and authorization is
        // added last. The access key is trimmed only here.
        Map<String, String> headers = new LinkedHashMap<>(signed);
        headers.put("authorization", ALGORITHM + " Credential=" + accessKey.trim() + "/" + scope
                + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
        return headers;
    }

    /**
     * 规范化查询串：逐项解码后按 RFC 3986 重新编码，按名称（同名按值）排序；空串返回 ""。
     */
    public static String canonicalizeQuery(String query) {
        // Null, empty and whitespace-only queries all give "".
        if (query == null || query.isBlank()) {
            return "";
        }
        List<String[]> pairs = new ArrayList<>();
        // Empty parts such as the middle one in "a=1&&b=2" are skipped.
        for (String part : query.trim().split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            // A part with no '=' gets an empty value, so "flag" becomes "flag=".
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            // Decoding before encoding makes raw and already-escaped input canonicalize the same
            // way: "logs/" and "logs%2F" both become "logs%2F". A '+' is kept by decode, so it is
            // encoded as "%2B".
            pairs.add(new String[]{encode(decode(name)), encode(decode(value))});
        }
        // Sorting by encoded name, then by value for repeated names, turns
        // "prefix=logs/&list-type=2&max-keys=100" into "list-type=2&max-keys=100&prefix=logs%2F".
        // The encoded text is ASCII, so compareTo gives byte order.
        pairs.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder sb = new StringBuilder();
        for (String[] p : pairs) {
            if (!sb.isEmpty()) {
                sb.append('&');
            }
            sb.append(p[0]).append('=').append(p[1]);
        }
        return sb.toString();
    }

    /** 路径逐段解码再编码（保留 /），空路径为 "/"。 */
    private static String canonicalPath(String rawPath) {
        // Only null or empty maps to "/"; an existing "/" goes through the loop and comes out
        // unchanged.
        if (rawPath == null || rawPath.isEmpty()) {
            return "/";
        }
        StringBuilder sb = new StringBuilder();
        // A limit of -1 keeps empty leading and trailing segments. For example, "/b/k/" splits
        // into "", "b", "k", "" and joins back to "/b/k/". An escaped %2F decodes to '/' inside
        // its segment and is encoded again as %2F, so it never becomes a separator.
        String[] segments = rawPath.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(encode(decode(segments[i])));
        }
        return sb.toString();
    }

    private static String hostOf(URI uri) {
        // The port is omitted when the URI has none or uses the scheme's default, for example
        // https on 443 gives just the host while port 9000 gives "host:9000".
        int port = uri.getPort();
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        boolean defaultPort = port == -1 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        return defaultPort ? uri.getHost() : uri.getHost() + ":" + port;
    }

    /** RFC 3986 编码：仅保留非保留字符 A-Z a-z 0-9 - _ . ~ */
    private static String encode(String s) {
        StringBuilder sb = new StringBuilder();
        // Works on UTF-8 bytes with b & 0xFF, so every byte of a multibyte character is 0x80 or
        // above and is escaped. For example, a space becomes %20, and uppercase hex digits are
        // used.
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }

    /** 百分号解码（'+' 原样保留）。 */
    private static String decode(String s) {
        // Plain characters are buffered and flushed as UTF-8 before each decoded byte, so escaped
        // multibyte sequences only turn back into characters when the whole buffer is decoded at
        // the end.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' not followed by two hex digits stays literal, and encode later turns it into
            // %25.
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.writeBytes(plain.toString().getBytes(StandardCharsets.UTF_8));
                plain.setLength(0);
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                plain.append(c);
            }
        }
        out.writeBytes(plain.toString().getBytes(StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 不可用", e);
        }
    }

    /**
     * A new Mac is obtained on every call, so no HMAC state is shared between calls or threads.
     * Checked failures are rethrown unchecked.
     */
    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA256 计算失败", e);
        }
    }

    /**
     * HexFormat.of() writes lowercase hex, the form used for the payload hash, the canonical
     * request hash and the signature.
     */
    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
