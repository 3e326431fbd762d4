// Stand-in: a Kubernetes API server for runs and tests, holding its objects in memory. Every call
// needs "Authorization: Bearer TOKEN" (else 401). Under /api/v1 and /apis/{group}/{version} it
// lists (with labelSelector and limit), gets, creates (POST), replaces (PUT, resourceVersion
// checked), patches (merge patch, also for strategic-merge-patch) and deletes objects, cluster-wide
// or in a namespace; GET /version and pod logs answer too. Deleting a namespace deletes what is in
// it. It starts with namespaces default and kube-system, pod nginx and deployment web in default.
package com.telletro.infra.standin.k8s;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class KubernetesServer {

    public static final String TOKEN = "standin-k8s-token";

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, String> KINDS = Map.of("namespaces", "Namespace", "pods", "Pod",
            "services", "Service", "configmaps", "ConfigMap", "secrets", "Secret", "deployments", "Deployment",
            "statefulsets", "StatefulSet", "daemonsets", "DaemonSet", "jobs", "Job");

    /** "apiVersion/resource" → "namespace/name" (namespace empty for cluster objects) → object */
    private final Map<String, Map<String, ObjectNode>> store = new LinkedHashMap<>();
    private long resourceVersion = 1000;

    private KubernetesServer() {
        put("v1", "namespaces", "", obj("{\"metadata\":{\"name\":\"default\"},\"status\":{\"phase\":\"Active\"}}"));
        put("v1", "namespaces", "", obj("{\"metadata\":{\"name\":\"kube-system\"},\"status\":{\"phase\":\"Active\"}}"));
        put("v1", "pods", "default", obj("{\"metadata\":{\"name\":\"nginx\",\"labels\":{\"app\":\"nginx\"}},"
                + "\"spec\":{\"containers\":[{\"name\":\"nginx\",\"image\":\"nginx:1.27\"}]},\"status\":{\"phase\":\"Running\"}}"));
        put("apps/v1", "deployments", "default", obj("{\"metadata\":{\"name\":\"web\",\"labels\":{\"app\":\"web\"}},"
                + "\"spec\":{\"replicas\":1,\"selector\":{\"matchLabels\":{\"app\":\"web\"}},"
                + "\"template\":{\"spec\":{\"containers\":[{\"name\":\"web\",\"image\":\"web:1.0\"}]}}},\"status\":{\"replicas\":1}}"));
    }

    /** Starts on 127.0.0.1:port (0 picks a free port). */
    public static HttpServer start(int port) throws IOException {
        KubernetesServer k8s = new KubernetesServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            synchronized (k8s) {
                k8s.handle(ex);
            }
        });
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 6443);
        System.out.println("Kubernetes API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " (token " + TOKEN + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!("Bearer " + TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                status(ex, 401, "Unauthorized", "Unauthorized");
                return;
            }
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] bytes = ex.getRequestBody().readAllBytes();
            if (path.equals("/version")) {
                send(ex, 200, obj("{\"major\":\"1\",\"minor\":\"31\",\"gitVersion\":\"v1.31.0-standin\",\"platform\":\"linux/amd64\"}"));
                return;
            }
            List<String> seg = new ArrayList<>(List.of(path.substring(1).split("/")));
            String apiVersion;
            if (seg.size() >= 2 && seg.get(0).equals("api")) {
                apiVersion = seg.get(1);
                seg = seg.subList(2, seg.size());
            } else if (seg.size() >= 3 && seg.get(0).equals("apis")) {
                apiVersion = seg.get(1) + "/" + seg.get(2);
                seg = seg.subList(3, seg.size());
            } else {
                status(ex, 404, "NotFound", "the server could not find the requested resource");
                return;
            }
            String ns = "";
            if (seg.size() >= 3 && seg.get(0).equals("namespaces")) {
                ns = seg.get(1);
                if (get("v1", "namespaces", "", ns) == null) {
                    status(ex, 404, "NotFound", "namespaces \"" + ns + "\" not found");
                    return;
                }
                seg = seg.subList(2, seg.size());
            }
            if (seg.isEmpty()) {
                status(ex, 404, "NotFound", "the server could not find the requested resource");
                return;
            }
            String resource = seg.get(0);
            String name = seg.size() > 1 ? seg.get(1) : null;
            String sub = seg.size() > 2 ? seg.get(2) : null;
            JsonNode body = bytes.length == 0 ? null : JSON.readTree(bytes);
            serve(ex, ex.getRequestMethod(), apiVersion, ns, resource, name, sub, q, body);
        } catch (IOException | RuntimeException e) {
            status(ex, 400, "BadRequest", String.valueOf(e.getMessage()));
        }
    }

    private void serve(HttpExchange ex, String method, String apiVersion, String ns, String resource, String name,
                       String sub, Map<String, String> q, JsonNode body) throws IOException {
        String what = resource + (name == null ? "" : " \"" + name + "\"");
        if (name == null) {
            if (method.equals("GET")) {
                list(ex, apiVersion, ns, resource, q);
            } else if (method.equals("POST")) {
                if (body == null || !body.path("metadata").hasNonNull("name")) {
                    status(ex, 422, "Invalid", resource + " is invalid: metadata.name: Required value");
                    return;
                }
                String n = body.path("metadata").path("name").asText();
                if (get(apiVersion, resource, ns, n) != null) {
                    status(ex, 409, "AlreadyExists", resource + " \"" + n + "\" already exists");
                    return;
                }
                send(ex, 201, put(apiVersion, resource, ns, (ObjectNode) body));
            } else {
                status(ex, 405, "MethodNotAllowed", "the server does not allow this method on the requested resource");
            }
            return;
        }
        ObjectNode current = get(apiVersion, resource, ns, name);
        if (current == null && !method.equals("PUT")) {
            status(ex, 404, "NotFound", what + " not found");
            return;
        }
        if ("log".equals(sub) && resource.equals("pods") && method.equals("GET")) {
            StringBuilder log = new StringBuilder();
            int lines = Integer.parseInt(q.getOrDefault("tailLines", "5"));
            for (int i = 1; i <= lines; i++) {
                log.append(Instant.now()).append(" ").append(name).append(" line ").append(i).append('\n');
            }
            byte[] b = log.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
            return;
        }
        switch (method) {
            case "GET" -> send(ex, 200, current);
            case "PUT" -> {
                if (body == null || !name.equals(body.path("metadata").path("name").asText())) {
                    status(ex, 400, "BadRequest", "the name of the object does not match the name on the URL");
                } else if (current == null) {
                    status(ex, 404, "NotFound", what + " not found");
                } else if (!current.path("metadata").path("resourceVersion").asText()
                        .equals(body.path("metadata").path("resourceVersion").asText())) {
                    status(ex, 409, "Conflict", "Operation cannot be fulfilled on " + what
                            + ": the object has been modified; please apply your changes to the latest version and try again");
                } else {
                    ObjectNode next = (ObjectNode) body;
                    ((ObjectNode) next.get("metadata")).put("uid", current.path("metadata").path("uid").asText())
                            .put("creationTimestamp", current.path("metadata").path("creationTimestamp").asText());
                    send(ex, 200, put(apiVersion, resource, ns, next));
                }
            }
            case "PATCH" -> {
                if (body == null || !body.isObject()) {
                    status(ex, 400, "BadRequest", "patch body must be a JSON object");
                    return;
                }
                ObjectNode merged = current.deepCopy();
                merge(merged, body);
                ((ObjectNode) merged.get("metadata")).put("name", name);
                send(ex, 200, put(apiVersion, resource, ns, merged));
            }
            case "DELETE" -> {
                store.get(apiVersion + "/" + resource).remove(ns + "/" + name);
                if (resource.equals("namespaces")) {
                    for (Map<String, ObjectNode> objects : store.values()) {
                        objects.keySet().removeIf(k -> k.startsWith(name + "/"));
                    }
                }
                send(ex, 200, current);
            }
            default -> status(ex, 405, "MethodNotAllowed", "the server does not allow this method on the requested resource");
        }
    }

    private void list(HttpExchange ex, String apiVersion, String ns, String resource, Map<String, String> q) throws IOException {
        Map<String, String> selector = new LinkedHashMap<>();
        for (String term : q.getOrDefault("labelSelector", "").split(",")) {
            int eq = term.indexOf('=');
            if (eq > 0) selector.put(term.substring(0, eq).trim(), term.substring(eq + 1).replace("=", "").trim());
        }
        int limit = Integer.parseInt(q.getOrDefault("limit", "0"));
        ArrayNode items = JSON.createArrayNode();
        for (Map.Entry<String, ObjectNode> e : store.getOrDefault(apiVersion + "/" + resource, Map.of()).entrySet()) {
            if (!ns.isEmpty() && !e.getKey().startsWith(ns + "/")) continue;
            JsonNode labels = e.getValue().path("metadata").path("labels");
            if (selector.entrySet().stream().allMatch(s -> s.getValue().equals(labels.path(s.getKey()).asText(null)))) {
                if (limit > 0 && items.size() >= limit) break;
                items.add(e.getValue());
            }
        }
        ObjectNode out = JSON.createObjectNode().put("kind", kind(resource) + "List").put("apiVersion", apiVersion);
        out.putObject("metadata").put("resourceVersion", String.valueOf(resourceVersion));
        out.set("items", items);
        send(ex, 200, out);
    }

    private ObjectNode get(String apiVersion, String resource, String ns, String name) {
        return store.getOrDefault(apiVersion + "/" + resource, Map.of()).get(ns + "/" + name);
    }

    private ObjectNode put(String apiVersion, String resource, String ns, ObjectNode object) {
        ObjectNode meta = object.withObjectProperty("metadata");
        String name = meta.path("name").asText();
        ObjectNode old = get(apiVersion, resource, ns, name);
        object.put("kind", kind(resource)).put("apiVersion", apiVersion);
        if (!ns.isEmpty()) meta.put("namespace", ns);
        meta.put("uid", old != null ? old.path("metadata").path("uid").asText() : UUID.randomUUID().toString());
        meta.put("creationTimestamp", old != null ? old.path("metadata").path("creationTimestamp").asText() : Instant.now().toString());
        meta.put("resourceVersion", String.valueOf(++resourceVersion));
        if (resource.equals("deployments") && object.path("spec").has("replicas")) {
            object.withObjectProperty("status").put("replicas", object.path("spec").path("replicas").asInt());
        }
        store.computeIfAbsent(apiVersion + "/" + resource, k -> new LinkedHashMap<>()).put(ns + "/" + name, object);
        return object;
    }

    /** RFC 7396 JSON merge patch: objects merge, null removes, anything else replaces. */
    private static void merge(ObjectNode target, JsonNode patch) {
        for (Iterator<Map.Entry<String, JsonNode>> it = patch.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if (e.getValue().isNull()) {
                target.remove(e.getKey());
            } else if (e.getValue().isObject() && target.path(e.getKey()).isObject()) {
                merge((ObjectNode) target.get(e.getKey()), e.getValue());
            } else {
                target.set(e.getKey(), e.getValue());
            }
        }
    }

    private static String kind(String resource) {
        String k = KINDS.get(resource);
        if (k != null) return k;
        String singular = resource.endsWith("s") ? resource.substring(0, resource.length() - 1) : resource;
        return Character.toUpperCase(singular.charAt(0)) + singular.substring(1);
    }

    private static ObjectNode obj(String json) {
        try {
            return (ObjectNode) JSON.readTree(json);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (!part.isEmpty()) {
                    q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(eq < 0 ? "" : part.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void status(HttpExchange ex, int code, String reason, String message) throws IOException {
        send(ex, code, JSON.createObjectNode().put("kind", "Status").put("apiVersion", "v1").put("status", "Failure")
                .put("message", message).put("reason", reason).put("code", code));
    }

    private static void send(HttpExchange ex, int code, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
