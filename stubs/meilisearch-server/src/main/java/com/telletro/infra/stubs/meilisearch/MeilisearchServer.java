// Stand-in for a Meilisearch server (not Meilisearch itself): answers the REST calls that the
// meilisearch-java SDK makes for the knowledge base, on the JDK's HttpServer, with the indexes held
// in memory. Writes become tasks that a single worker runs in order, as Meilisearch does.
package com.telletro.infra.stubs.meilisearch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class MeilisearchServer {

    /** An error answered in Meilisearch's shape: {message, code, type}. */
    static class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        /**
         * Meilisearch errors also carry a link field, which is left out here, and their type can
         * also be auth or system, where this stub picks only between internal and invalid_request
         * by status.
         */
        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("message", getMessage());
            o.addProperty("code", code);
            o.addProperty("type", status >= 500 ? "internal" : "invalid_request");
            return o;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Map<String, MeiliIndex> indexes = new ConcurrentHashMap<>();
    private final Map<Integer, JsonObject> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger taskUids = new AtomicInteger();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "meili-task-worker");
        t.setDaemon(true);
        return t;
    });

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7700;
        HttpServer server = start(port);
        System.out.println("Meilisearch stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 picks a free one); stop it with server.stop(0). */
    public static HttpServer start(int port) {
        try {
            MeilisearchServer app = new MeilisearchServer();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", app::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "meili-http");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start Meilisearch stand-in on port " + port, e);
        }
    }

    /**
     * No Authorization header is ever checked here, unlike Meilisearch, which rejects a call
     * without a valid API key once a master key is set.
     */
    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonElement out;
        try {
            String method = ex.getRequestMethod();
            String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out = route(method, p, body, query(ex.getRequestURI().getRawQuery()));
            if (out instanceof JsonObject o && o.has("taskUid")) status = 202;
        } catch (ApiError e) {
            status = e.status;
            out = e.toJson();
        } catch (RuntimeException e) {
            status = 400;
            out = new ApiError(400, "bad_request", String.valueOf(e.getMessage())).toJson();
        }
        byte[] bytes = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JsonElement route(String method, String[] p, String body, Map<String, String> q) {
        String head = p[0];
        if (head.equals("health") && method.equals("GET")) {
            JsonObject o = new JsonObject();
            o.addProperty("status", "available");
            return o;
        }
        if (head.equals("tasks") && p.length == 2 && method.equals("GET")) {
            JsonObject t = tasks.get(Integer.parseInt(p[1]));
            if (t == null) throw new ApiError(404, "task_not_found", "Task `" + p[1] + "` not found.");
            synchronized (t) {
                return t.deepCopy();
            }
        }
        // Other top-level routes that Meilisearch serves, such as /version, /stats, /keys and the
        // GET /tasks list, answer 404 here.
        if (!head.equals("indexes")) throw new ApiError(404, "not_found", "Not found: /" + String.join("/", p));

        if (p.length == 1 && method.equals("POST")) {
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            String uid = req.get("uid").getAsString();
            String pk = req.has("primaryKey") && !req.get("primaryKey").isJsonNull() ? req.get("primaryKey").getAsString() : null;
            return enqueue(uid, "indexCreation", d -> {
                if (indexes.putIfAbsent(uid, new MeiliIndex(uid, pk)) != null) {
                    throw new ApiError(400, "index_already_exists", "Index `" + uid + "` already exists.");
                }
                d.addProperty("primaryKey", pk);
            });
        }
        // GET /indexes, which Meilisearch answers with the list of indexes, also ends in this 404.
        if (p.length < 2) throw new ApiError(404, "not_found", "Not found: " + method + " /indexes");
        String uid = p[1];
        String sub = p.length > 2 ? p[2] : "";
        switch (sub) {
            case "documents" -> {
                if (p.length == 3 && method.equals("POST")) {
                    // The body is read as JSON whatever the Content-Type, where Meilisearch also
                    // takes NDJSON and CSV by that header.
                    JsonElement docs = JsonParser.parseString(body);
                    JsonArray arr = docs.isJsonArray() ? docs.getAsJsonArray() : wrap(docs);
                    String pk = q.get("primaryKey");
                    return enqueue(uid, "documentAdditionOrUpdate", d -> {
                        d.addProperty("receivedDocuments", arr.size());
                        d.addProperty("indexedDocuments", indexes.computeIfAbsent(uid, u -> new MeiliIndex(u, null)).addDocuments(arr, pk));
                    });
                }
                if (p.length == 3 && method.equals("DELETE")) {
                    return enqueue(uid, "documentDeletion", d -> d.addProperty("deletedDocuments", existing(uid).deleteAll()));
                }
                if (p.length == 4 && p[3].equals("delete") && method.equals("POST")) {
                    JsonElement filter = JsonParser.parseString(body).getAsJsonObject().get("filter");
                    return enqueue(uid, "documentDeletion", d -> {
                        d.addProperty("originalFilter", gson.toJson(filter));
                        try {
                            d.addProperty("deletedDocuments", existing(uid).deleteByFilter(filter));
                        } catch (ApiError e) {
                            throw new ApiError(e.status, "invalid_document_filter", e.getMessage());
                        }
                    });
                }
            }
            case "settings" -> {
                if (p.length == 4) {
                    String setting = p[3];
                    if (method.equals("GET")) return existing(uid).setting(setting);
                    if (method.equals("PUT")) {
                        // Only per-setting routes exist here: a value that is not an array, such
                        // as a distinct-attribute string, fails to parse and answers 400, and
                        // DELETE resets and PATCH on /settings answer 404, where Meilisearch
                        // accepts all of these.
                        JsonArray values = JsonParser.parseString(body).getAsJsonArray();
                        return enqueue(uid, "settingsUpdate", d -> {
                            indexes.computeIfAbsent(uid, u -> new MeiliIndex(u, null)).updateSetting(setting, values);
                            d.add(toCamel(setting), values);
                        });
                    }
                }
            }
            case "search" -> {
                if (method.equals("POST")) return existing(uid).search(JsonParser.parseString(body).getAsJsonObject());
            }
            case "stats" -> {
                if (method.equals("GET")) return existing(uid).stats();
            }
            // GET, PATCH or DELETE on /indexes/{uid} itself lands in the 404 below, where
            // Meilisearch returns, updates or deletes the index.
            default -> { }
        }
        throw new ApiError(404, "not_found", "Not found: " + method + " /" + String.join("/", p));
    }

    private MeiliIndex existing(String uid) {
        MeiliIndex index = indexes.get(uid);
        if (index == null) throw new ApiError(404, "index_not_found", "Index `" + uid + "` not found.");
        return index;
    }

    /** Records a task as enqueued and runs it on the worker; the work fills in its details. */
    private JsonObject enqueue(String indexUid, String type, Consumer<JsonObject> work) {
        int uid = taskUids.getAndIncrement();
        String now = now();
        JsonObject task = new JsonObject();
        task.addProperty("uid", uid);
        task.addProperty("indexUid", indexUid);
        task.addProperty("status", "enqueued");
        task.addProperty("type", type);
        task.add("details", new JsonObject());
        task.add("error", null);
        task.addProperty("enqueuedAt", now);
        tasks.put(uid, task);
        worker.submit(() -> {
            long started = System.nanoTime();
            synchronized (task) {
                task.addProperty("status", "processing");
                task.addProperty("startedAt", now());
            }
            JsonObject details = new JsonObject();
            String status = "succeeded";
            JsonObject error = null;
            try {
                work.accept(details);
            } catch (ApiError e) {
                status = "failed";
                error = e.toJson();
            } catch (RuntimeException e) {
                status = "failed";
                error = new ApiError(500, "internal", String.valueOf(e.getMessage())).toJson();
            }
            synchronized (task) {
                task.add("details", details);
                task.add("error", error);
                task.addProperty("duration", String.format(java.util.Locale.ROOT, "PT%.6fS", (System.nanoTime() - started) / 1e9));
                task.addProperty("finishedAt", now());
                task.addProperty("status", status);
            }
        });
        JsonObject info = new JsonObject();
        info.addProperty("taskUid", uid);
        info.addProperty("indexUid", indexUid);
        info.addProperty("status", "enqueued");
        info.addProperty("type", type);
        info.addProperty("enqueuedAt", now);
        return info;
    }

    private static JsonArray wrap(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static String toCamel(String kebab) {
        StringBuilder sb = new StringBuilder();
        for (String part : kebab.split("-")) {
            sb.append(sb.isEmpty() ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return sb.toString();
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new ConcurrentHashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
