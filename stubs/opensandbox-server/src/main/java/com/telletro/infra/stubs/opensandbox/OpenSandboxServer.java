// Stand-in for the OpenSandbox server (not OpenSandbox itself), on the JDK's HttpServer. It answers
// the lifecycle calls of the OpenSandbox SDK 1.0.0 (create, renew, kill a sandbox, get its execd
// endpoint) and, through that endpoint (/sandboxes/{id}/proxy/{port}), the execd calls (ping, run a
// command as an event stream, upload, download and search files). A sandbox is a LocalSandbox: a
// private temporary folder plus host folders mounted into it, given as create metadata
// "opensandbox.volume.<name>" = "<host path>|<mount path>|rw or ro"; commands run with bash and the
// machine's python3. Sandboxes expire at their expiry time unless renewed.
package com.telletro.infra.stubs.opensandbox;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class OpenSandboxServer {

    static final String VOLUME_METADATA_PREFIX = "opensandbox.volume.";
    static final int EXECD_PORT = 44772;

    private static final Pattern SANDBOX_PATH =
            Pattern.compile("^/sandboxes/([0-9a-fA-F-]{36})(?:/(renew-expiration|endpoints/(\\d+)|proxy/(\\d+)(/.*)?))?$");

    /** An error answered as {code, message}. */
    static class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final Gson gson = new Gson();
    private final Map<UUID, LocalSandbox> sandboxes = new ConcurrentHashMap<>();

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port);
        System.out.println("OpenSandbox stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 picks a free one); stop it with server.stop(0). */
    public static HttpServer start(int port) {
        try {
            OpenSandboxServer app = new OpenSandboxServer();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", app::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "opensandbox-http");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the OpenSandbox stand-in on port " + port, e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            try {
                route(ex);
            } catch (ApiError e) {
                sendJson(ex, e.status, error(e.code, e.getMessage()));
            } catch (Exception e) {
                sendJson(ex, 500, error("INTERNAL_ERROR", String.valueOf(e.getMessage())));
            }
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/v1/")) path = path.substring(3);
        if (path.equals("/sandboxes") && method.equals("POST")) {
            create(ex);
            return;
        }
        Matcher m = SANDBOX_PATH.matcher(path);
        if (!m.matches()) throw new ApiError(404, "NOT_FOUND", "no route " + method + " " + path);
        LocalSandbox box = find(UUID.fromString(m.group(1)));
        if (m.group(2) == null && method.equals("DELETE")) {
            sandboxes.remove(box.id);
            box.destroy();
            send(ex, 204, null, new byte[0]);
        } else if ("renew-expiration".equals(m.group(2)) && method.equals("POST")) {
            JsonObject req = readJson(ex);
            box.expiresAt = OffsetDateTime.parse(req.get("expiresAt").getAsString()).toInstant();
            JsonObject resp = new JsonObject();
            resp.addProperty("expiresAt", iso(box.expiresAt));
            sendJson(ex, 200, resp);
        } else if (m.group(3) != null && method.equals("GET")) {
            JsonObject resp = new JsonObject();
            resp.addProperty("endpoint", ex.getRequestHeaders().getFirst("Host") + "/sandboxes/" + box.id + "/proxy/" + m.group(3));
            sendJson(ex, 200, resp);
        } else if (m.group(4) != null && Integer.parseInt(m.group(4)) == EXECD_PORT) {
            execd(ex, box, method, m.group(5) == null ? "/" : m.group(5));
        } else {
            throw new ApiError(404, "NOT_FOUND", "no route " + method + " " + path);
        }
    }

    // ---- lifecycle ----

    private void create(HttpExchange ex) throws IOException {
        JsonObject req = readJson(ex);
        JsonObject image = req.getAsJsonObject("image");
        if (image == null || !image.has("uri") || image.get("uri").getAsString().isBlank()) {
            throw new ApiError(400, "INVALID_ARGUMENT", "image.uri is required");
        }
        Map<String, String> env = stringMap(req.get("env"));
        Map<String, String> metadata = stringMap(req.get("metadata"));
        List<String> entrypoint = new ArrayList<>();
        if (req.has("entrypoint")) req.getAsJsonArray("entrypoint").forEach(e -> entrypoint.add(e.getAsString()));
        int timeout = req.has("timeout") ? req.get("timeout").getAsInt() : 600;

        List<LocalSandbox.Mount> mounts = new ArrayList<>();
        for (Map.Entry<String, String> e : metadata.entrySet()) {
            if (!e.getKey().startsWith(VOLUME_METADATA_PREFIX)) continue;
            String[] v = e.getValue().split("\\|");
            if (v.length != 3 || !v[1].startsWith("/")) {
                throw new ApiError(400, "INVALID_ARGUMENT", "bad volume " + e.getKey() + "=" + e.getValue());
            }
            Path host = Path.of(v[0]).toAbsolutePath().normalize();
            Files.createDirectories(host);
            mounts.add(new LocalSandbox.Mount(LocalSandbox.normalize(v[1]), host.toRealPath(), "ro".equals(v[2])));
        }
        // Unlike OpenSandbox, which starts each sandbox from its image and runs its entrypoint
        // there, this server only stores the image URI and the entrypoint and echoes them back.
        // Nothing is pulled or started, so a command later sees this machine's tools rather than
        // the image's.
        LocalSandbox box = new LocalSandbox(UUID.randomUUID(), image.get("uri").getAsString(), env, metadata,
                entrypoint, Instant.now().plusSeconds(timeout), mounts);
        sandboxes.put(box.id, box);

        JsonObject resp = new JsonObject();
        resp.addProperty("id", box.id.toString());
        JsonObject status = new JsonObject();
        status.addProperty("state", "Running");
        status.addProperty("lastTransitionAt", iso(box.createdAt));
        resp.add("status", status);
        resp.addProperty("createdAt", iso(box.createdAt));
        resp.addProperty("expiresAt", iso(box.expiresAt));
        resp.add("entrypoint", gson.toJsonTree(entrypoint));
        resp.add("metadata", gson.toJsonTree(metadata));
        sendJson(ex, 202, resp);
    }

    private LocalSandbox find(UUID id) {
        LocalSandbox box = sandboxes.get(id);
        if (box != null && box.expired()) {
            sandboxes.remove(id);
            box.destroy();
            box = null;
        }
        if (box == null) throw new ApiError(404, "SANDBOX_NOT_FOUND", "sandbox " + id + " not found");
        return box;
    }

    // ---- execd ----

    private void execd(HttpExchange ex, LocalSandbox box, String method, String path) throws IOException {
        switch (method + " " + path) {
            case "GET /ping" -> send(ex, 200, null, new byte[0]);
            case "POST /command" -> runCommand(ex, box);
            case "POST /files/upload" -> upload(ex, box);
            case "GET /files/download" -> download(ex, box);
            case "GET /files/search" -> search(ex, box);
            default -> throw new ApiError(404, "NOT_FOUND", "no execd route " + method + " " + path);
        }
    }

    private void runCommand(HttpExchange ex, LocalSandbox box) throws IOException {
        JsonObject req = readJson(ex);
        String command = req.has("command") ? req.get("command").getAsString() : "";
        if (command.isBlank()) throw new ApiError(400, "INVALID_ARGUMENT", "command is required");
        Path cwd = req.has("cwd") && !req.get("cwd").isJsonNull() ? box.toHost(req.get("cwd").getAsString()) : box.root;
        if (!Files.isDirectory(cwd)) throw new ApiError(400, "INVALID_ARGUMENT", "cwd does not exist");

        // Unlike OpenSandbox, which runs the command inside the sandbox, this process runs on this
        // machine. It gets the server process's own environment with the sandbox env laid over it.
        // Only mount paths in the command text are rewritten, so any other absolute path in the
        // command refers to this machine's files.
        ProcessBuilder pb = new ProcessBuilder("bash", "-c", box.toHostCommand(command)).directory(cwd.toFile());
        pb.environment().putAll(box.env);
        long started = System.currentTimeMillis();
        Process process = pb.start();
        box.processes.add(process);
        process.getOutputStream().close();

        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        JsonObject init = event("init");
        init.addProperty("text", UUID.randomUUID().toString());
        emit(out, init);
        Thread errPump = Thread.ofVirtual().start(() -> pump(process.getErrorStream(), "stderr", box, out));
        pump(process.getInputStream(), "stdout", box, out);
        try {
            int code = process.waitFor();
            errPump.join();
            if (code != 0) {
                JsonObject error = event("error");
                JsonObject data = new JsonObject();
                data.addProperty("ename", "CommandExecError");
                data.addProperty("evalue", String.valueOf(code));
                JsonArray traceback = new JsonArray();
                traceback.add("exit status " + code);
                data.add("traceback", traceback);
                error.add("error", data);
                emit(out, error);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            box.processes.remove(process);
        }
        JsonObject complete = event("execution_complete");
        complete.addProperty("execution_time", System.currentTimeMillis() - started);
        emit(out, complete);
    }

    private void pump(InputStream in, String type, LocalSandbox box, OutputStream out) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                JsonObject e = event(type);
                e.addProperty("text", box.toSandboxText(line));
                emit(out, e);
            }
        } catch (IOException ignored) {
            // the process or the client went away
        }
    }

    private JsonObject event(String type) {
        JsonObject e = new JsonObject();
        e.addProperty("type", type);
        e.addProperty("timestamp", System.currentTimeMillis());
        return e;
    }

    private void emit(OutputStream out, JsonObject event) throws IOException {
        byte[] bytes = (gson.toJson(event) + "\n\n").getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
    }

    private void upload(HttpExchange ex, LocalSandbox box) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (bm == null || !bm.find()) throw new ApiError(400, "INVALID_ARGUMENT", "multipart/form-data expected");
        List<Part> parts = parseMultipart(ex.getRequestBody().readAllBytes(), bm.group(1));
        JsonObject metadata = null;
        for (Part part : parts) {
            if (part.name.equals("metadata")) {
                metadata = JsonParser.parseString(new String(part.data, StandardCharsets.UTF_8)).getAsJsonObject();
            } else if (part.name.equals("file")) {
                if (metadata == null || !metadata.has("path")) {
                    throw new ApiError(400, "INVALID_ARGUMENT", "file part without metadata");
                }
                String sandboxPath = metadata.get("path").getAsString();
                LocalSandbox.Mount mount = box.mountOf(sandboxPath);
                if (mount != null && mount.readOnly()) {
                    throw new ApiError(403, "PERMISSION_DENIED", sandboxPath + " is on a read-only volume");
                }
                Path target = box.toHost(sandboxPath);
                Files.createDirectories(target.getParent());
                Files.write(target, part.data);
                int mode = metadata.has("mode") && !metadata.get("mode").isJsonNull() ? metadata.get("mode").getAsInt() : 0;
                if (mode > 0) Files.setPosixFilePermissions(target, permissions(mode));
                metadata = null;
            }
        }
        send(ex, 200, null, new byte[0]);
    }

    private void download(HttpExchange ex, LocalSandbox box) throws IOException {
        String path = query(ex).get("path");
        if (path == null) throw new ApiError(400, "INVALID_ARGUMENT", "path is required");
        Path file = box.toHost(path);
        if (!Files.isRegularFile(file)) throw new ApiError(404, "FILE_NOT_FOUND", "file not found: " + path);
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
        send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    private void search(HttpExchange ex, LocalSandbox box) throws IOException {
        Map<String, String> q = query(ex);
        String path = q.get("path");
        if (path == null) throw new ApiError(400, "INVALID_ARGUMENT", "path is required");
        String pattern = q.getOrDefault("pattern", "**");
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
        Path dir = box.toHost(path);
        if (!Files.isDirectory(dir)) throw new ApiError(404, "FILE_NOT_FOUND", "directory not found: " + path);
        JsonArray result = new JsonArray();
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                if (!Files.isRegularFile(p)) continue;
                if (!matcher.matches(p.getFileName()) && !matcher.matches(dir.relativize(p))) continue;
                result.add(fileInfo(box, p));
            }
        } catch (java.io.UncheckedIOException e) {
            if (!(e.getCause() instanceof NoSuchFileException)) throw e.getCause();
        }
        sendJson(ex, 200, result);
    }

    private JsonObject fileInfo(LocalSandbox box, Path p) throws IOException {
        PosixFileAttributes a = Files.readAttributes(p, PosixFileAttributes.class);
        JsonObject o = new JsonObject();
        o.addProperty("path", box.toSandbox(p));
        o.addProperty("size", a.size());
        o.addProperty("modified_at", iso(a.lastModifiedTime().toInstant()));
        o.addProperty("created_at", iso(a.creationTime().toInstant()));
        o.addProperty("owner", a.owner().getName());
        o.addProperty("group", a.group().getName());
        o.addProperty("mode", mode(a.permissions()));
        return o;
    }

    // ---- helpers ----

    private record Part(String name, byte[] data) {
    }

    private static List<Part> parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2); // CRLF before the delimiter
            parts.add(new Part(nm.find() ? nm.group(1) : "", data));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** Mode written as octal digits in a decimal number, as the SDK sends it: 644 is rw-r--r--. */
    private static Set<PosixFilePermission> permissions(int mode) {
        int bits = Integer.parseInt(String.valueOf(mode), 8);
        Set<PosixFilePermission> perms = java.util.EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] order = {
                PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
                PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
                PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ};
        for (int i = 0; i < order.length; i++) {
            if ((bits & (1 << i)) != 0) perms.add(order[i]);
        }
        return perms;
    }

    private static int mode(Set<PosixFilePermission> perms) {
        int owner = (perms.contains(PosixFilePermission.OWNER_READ) ? 4 : 0)
                + (perms.contains(PosixFilePermission.OWNER_WRITE) ? 2 : 0)
                + (perms.contains(PosixFilePermission.OWNER_EXECUTE) ? 1 : 0);
        int group = (perms.contains(PosixFilePermission.GROUP_READ) ? 4 : 0)
                + (perms.contains(PosixFilePermission.GROUP_WRITE) ? 2 : 0)
                + (perms.contains(PosixFilePermission.GROUP_EXECUTE) ? 1 : 0);
        int others = (perms.contains(PosixFilePermission.OTHERS_READ) ? 4 : 0)
                + (perms.contains(PosixFilePermission.OTHERS_WRITE) ? 2 : 0)
                + (perms.contains(PosixFilePermission.OTHERS_EXECUTE) ? 1 : 0);
        return owner * 100 + group * 10 + others;
    }

    private static Map<String, String> stringMap(JsonElement e) {
        Map<String, String> map = new LinkedHashMap<>();
        if (e != null && e.isJsonObject()) {
            e.getAsJsonObject().entrySet().forEach(en -> map.put(en.getKey(), en.getValue().getAsString()));
        }
        return map;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String iso(Instant t) {
        return OffsetDateTime.ofInstant(t, ZoneOffset.UTC).toString();
    }

    private static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    private JsonObject readJson(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "INVALID_ARGUMENT", "request body is not a JSON object");
        }
    }

    private void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
