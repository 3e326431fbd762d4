// Stand-in: an S3-compatible object store for runs and tests. Buckets are the folders under a local
// root and objects are files in them (a key ending in / put here is an empty folder object). Every request must carry a valid AWS Signature V4 header for
// ACCESS_KEY / SECRET_KEY (any region). Answers ListBuckets, ListObjects (v1 and list-type=2, with
// prefix and max-keys), CreateBucket, GetObject, HeadObject, PutObject and DeleteObject.
package com.telletro.infra.standin.s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class S3Server {

    public static final String ACCESS_KEY = "standin-access-key";
    public static final String SECRET_KEY = "standin-secret-key";

    private static final Pattern AUTH = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request,\\s*SignedHeaders=([^,]+),\\s*Signature=([0-9a-f]+)");
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

    private final Path root;
    private final Map<String, String> contentTypes = new ConcurrentHashMap<>();

    private S3Server(Path root) {
        this.root = root;
    }

    /** Starts on 127.0.0.1:port over a new temporary root holding the empty bucket "demo". */
    public static HttpServer start(int port) throws IOException {
        Path dir = Files.createTempDirectory("s3-standin");
        Files.createDirectories(dir.resolve("demo"));
        return start(port, dir);
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) over the given root folder. */
    public static HttpServer start(int port, Path root) throws IOException {
        S3Server s3 = new S3Server(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", s3::handle);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        HttpServer server = args.length > 1 ? start(port, Files.createDirectories(Path.of(args[1]))) : start(port);
        System.out.println("S3 stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + " (access key " + ACCESS_KEY + ", secret key " + SECRET_KEY + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String denied = checkSignature(ex, body);
            if (denied != null) {
                error(ex, 403, denied.startsWith("InvalidAccessKeyId") ? "InvalidAccessKeyId" : "SignatureDoesNotMatch", denied);
                return;
            }
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String rest = path.startsWith("/") ? path.substring(1) : path;
            int slash = rest.indexOf('/');
            String bucket = slash < 0 ? rest : rest.substring(0, slash);
            String key = slash < 0 ? "" : rest.substring(slash + 1);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (bucket.isEmpty()) {
                if ("GET".equals(method)) {
                    listBuckets(ex);
                } else {
                    error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
                }
                return;
            }
            // Keys holding .. or a backslash are refused here with 400 InvalidArgument, while S3
            // itself stores such keys as ordinary names.
            if (bucket.contains("..") || key.contains("..") || key.contains("\\")) {
                error(ex, 400, "InvalidArgument", "Invalid bucket or key");
                return;
            }
            Path bucketDir = root.resolve(bucket);
            if (key.isEmpty()) {
                switch (method) {
                    case "PUT" -> {
                        if (Files.isDirectory(bucketDir)) {
                            error(ex, 409, "BucketAlreadyOwnedByYou", "Your previous request to create the named bucket succeeded and you already own it.");
                        } else {
                            Files.createDirectories(bucketDir);
                            send(ex, 200, "", null);
                        }
                    }
                    case "GET" -> {
                        if (noBucket(ex, bucketDir, bucket)) return;
                        listObjects(ex, bucket, bucketDir, query);
                    }
                    case "HEAD" -> {
                        if (noBucket(ex, bucketDir, bucket)) return;
                        send(ex, 200, null, null);
                    }
                    default -> error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
                }
                return;
            }
            if (noBucket(ex, bucketDir, bucket)) return;
            Path file = bucketDir.resolve(key).normalize();
            String id = bucket + "/" + key;
            switch (method) {
                case "PUT" -> {
                    if (key.endsWith("/")) {
                        Files.createDirectories(file);
                    } else {
                        Files.createDirectories(file.getParent());
                        Files.write(file, body);
                    }
                    String ct = ex.getRequestHeaders().getFirst("Content-Type");
                    // Content types live only in this in-memory map, so after a restart they fall
                    // back to application/octet-stream, whereas S3 keeps them with the object;
                    // x-amz-meta- headers are not stored at all here.
                    contentTypes.put(id, ct == null ? "application/octet-stream" : ct);
                    ex.getResponseHeaders().set("ETag", etag(body));
                    send(ex, 200, "", null);
                }
                case "GET", "HEAD" -> {
                    // A folder object put with a trailing slash is a directory here, so GET or
                    // HEAD on it gives NoSuchKey, while S3 returns the zero-byte object.
                    if (!Files.isRegularFile(file)) {
                        error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                        return;
                    }
                    byte[] data = Files.readAllBytes(file);
                    ex.getResponseHeaders().set("Content-Type", contentTypes.getOrDefault(id, "application/octet-stream"));
                    ex.getResponseHeaders().set("ETag", etag(data));
                    ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Files.getLastModifiedTime(file).toInstant()));
                    if ("HEAD".equals(method)) {
                        ex.sendResponseHeaders(200, -1);
                    } else {
                        ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
                        try (OutputStream out = ex.getResponseBody()) {
                            out.write(data);
                        }
                    }
                }
                case "DELETE" -> {
                    Files.deleteIfExists(file);
                    contentTypes.remove(id);
                    ex.sendResponseHeaders(204, -1);
                }
                default -> error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
        } catch (RuntimeException e) {
            error(ex, 500, "InternalError", String.valueOf(e.getMessage()));
        }
    }

    private boolean noBucket(HttpExchange ex, Path dir, String bucket) throws IOException {
        if (Files.isDirectory(dir)) {
            return false;
        }
        error(ex, 404, "NoSuchBucket", "The specified bucket does not exist: " + bucket);
        return true;
    }

    private void listBuckets(HttpExchange ex) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListAllMyBucketsResult>"
                + "<Owner><ID>standin</ID><DisplayName>standin</DisplayName></Owner><Buckets>");
        try (Stream<Path> dirs = Files.list(root)) {
            for (Path d : dirs.filter(Files::isDirectory).sorted().toList()) {
                xml.append("<Bucket><Name>").append(esc(d.getFileName().toString())).append("</Name><CreationDate>")
                        .append(Files.getLastModifiedTime(d).toInstant()).append("</CreationDate></Bucket>");
            }
        }
        send(ex, 200, xml.append("</Buckets></ListAllMyBucketsResult>").toString(), "application/xml");
    }

    private void listObjects(HttpExchange ex, String bucket, Path dir, Map<String, String> q) throws IOException {
        String prefix = q.getOrDefault("prefix", "");
        // max-keys is used as given, while S3 returns at most 1000 keys; delimiter, marker and
        // continuation-token are ignored and no NextMarker or NextContinuationToken is sent, so a
        // truncated listing cannot be continued.
        int maxKeys = q.containsKey("max-keys") ? Integer.parseInt(q.get("max-keys")) : 1000;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(p -> Files.isRegularFile(p) || contentTypes.containsKey(bucket + "/" + key(dir, p)))
                    .filter(p -> key(dir, p).startsWith(prefix)).sorted().toList();
        }
        boolean truncated = files.size() > maxKeys;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult><Name>")
                .append(esc(bucket)).append("</Name><Prefix>").append(esc(prefix)).append("</Prefix><MaxKeys>")
                .append(maxKeys).append("</MaxKeys><IsTruncated>").append(truncated).append("</IsTruncated>");
        if ("2".equals(q.get("list-type"))) {
            xml.append("<KeyCount>").append(Math.min(files.size(), maxKeys)).append("</KeyCount>");
        }
        for (Path p : files.subList(0, Math.min(files.size(), maxKeys))) {
            byte[] data = Files.isRegularFile(p) ? Files.readAllBytes(p) : new byte[0];
            xml.append("<Contents><Key>").append(esc(key(dir, p))).append("</Key><LastModified>")
                    .append(Files.getLastModifiedTime(p).toInstant()).append("</LastModified><ETag>")
                    .append(esc(etag(data))).append("</ETag><Size>").append(data.length)
                    .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
        }
        send(ex, 200, xml.append("</ListBucketResult>").toString(), "application/xml");
    }

    private static String key(Path dir, Path p) {
        String k = dir.relativize(p).toString().replace('\\', '/');
        return Files.isDirectory(p) ? k + "/" : k;
    }

    /** Recomputes the SigV4 signature from the request; null when it matches, else the reason. */
    private String checkSignature(HttpExchange ex, byte[] body) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only the Authorization header is read, so a query-string (presigned URL) signature,
        // which S3 accepts, gets the malformed-header reply here.
        Matcher m = auth == null ? null : AUTH.matcher(auth.trim());
        if (m == null || !m.matches()) {
            return "AccessDenied: missing or malformed AWS4-HMAC-SHA256 Authorization header";
        }
        if (!ACCESS_KEY.equals(m.group(1))) {
            return "InvalidAccessKeyId: The AWS Access Key Id you provided does not exist in our records.";
        }
        // The date only enters the string to sign; neither its distance from the current time nor
        // the credential's region is checked, where S3 rejects stale requests and a wrong region.
        String amzDate = ex.getRequestHeaders().getFirst("X-amz-date");
        String payloadHash = ex.getRequestHeaders().getFirst("X-amz-content-sha256");
        if (amzDate == null || payloadHash == null) {
            return "SignatureDoesNotMatch: x-amz-date and x-amz-content-sha256 are required";
        }
        // A streaming payload hash such as STREAMING-AWS4-HMAC-SHA256-PAYLOAD never equals the
        // body hash here, so aws-chunked uploads that S3 accepts are refused.
        if (!"UNSIGNED-PAYLOAD".equals(payloadHash) && !payloadHash.equals(hex(sha256(body)))) {
            return "SignatureDoesNotMatch: x-amz-content-sha256 does not match the body";
        }
        StringBuilder headers = new StringBuilder();
        for (String name : m.group(5).split(";")) {
            String v = ex.getRequestHeaders().getFirst(name);
            headers.append(name).append(':').append(v == null ? "" : v.trim().replaceAll("\\s+", " ")).append('\n');
        }
        String canonical = ex.getRequestMethod() + "\n" + canonicalPath(ex.getRequestURI().getRawPath()) + "\n"
                + canonicalQuery(ex.getRequestURI().getRawQuery()) + "\n" + headers + "\n" + m.group(5) + "\n" + payloadHash;
        String scope = m.group(2) + "/" + m.group(3) + "/" + m.group(4) + "/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + hex(sha256(canonical.getBytes(StandardCharsets.UTF_8)));
        byte[] k = hmac(("AWS4" + SECRET_KEY).getBytes(StandardCharsets.UTF_8), m.group(2));
        k = hmac(hmac(hmac(k, m.group(3)), m.group(4)), "aws4_request");
        return hex(hmac(k, toSign)).equals(m.group(6)) ? null
                : "SignatureDoesNotMatch: The request signature we calculated does not match the signature you provided.";
    }

    private static String canonicalPath(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "/";
        }
        List<String> out = new ArrayList<>();
        for (String seg : raw.split("/", -1)) {
            out.add(encode(decode(seg)));
        }
        return String.join("/", out);
    }

    private static String canonicalQuery(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        List<String[]> pairs = new ArrayList<>();
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            pairs.add(new String[]{encode(decode(eq < 0 ? part : part.substring(0, eq))), encode(decode(eq < 0 ? "" : part.substring(eq + 1)))});
        }
        pairs.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        List<String> out = new ArrayList<>();
        for (String[] p : pairs) {
            out.add(p[0] + "=" + p[1]);
        }
        return String.join("&", out);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                if (part.isEmpty()) continue;
                int eq = part.indexOf('=');
                q.put(decode(eq < 0 ? part : part.substring(0, eq)), decode(eq < 0 ? "" : part.substring(eq + 1)));
            }
        }
        return q;
    }

    private static String encode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if (Character.isLetterOrDigit(c) && c < 128 || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }

    private static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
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

    private static String etag(byte[] data) {
        try {
            return "\"" + hex(MessageDigest.getInstance("MD5").digest(data)) + "\"";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        send(ex, status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + esc(message) + "</Message><RequestId>" + Long.toHexString(Instant.now().toEpochMilli()).toUpperCase(Locale.ROOT)
                + "</RequestId></Error>", "application/xml");
    }

    private static void send(HttpExchange ex, int status, String body, String contentType) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
