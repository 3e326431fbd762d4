// Stand-in: a GitLab REST API v4 server for runs and tests, holding its data in memory. Every call
// needs the header PRIVATE-TOKEN: TOKEN (else 401). It answers the current user, projects (list with
// search and paging, get, create, update, delete), issues and their notes, merge requests and their
// notes, and repository files (raw, JSON, create, update, delete) and the tree. It starts with the
// project demo/app (README.md and src/App.java on main), issue #1 and open merge request !1.
package com.telletro.infra.standin.gitlab;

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
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class GitlabServer {

    public static final String TOKEN = "standin-gitlab-token";

    private static final ObjectMapper JSON = new ObjectMapper();

    private final AtomicLong ids = new AtomicLong(100);
    private final Map<Long, ObjectNode> projects = new LinkedHashMap<>();
    private final Map<Long, List<ObjectNode>> issues = new LinkedHashMap<>();
    private final Map<Long, List<ObjectNode>> mergeRequests = new LinkedHashMap<>();
    private final Map<String, List<ObjectNode>> notes = new LinkedHashMap<>();
    /** project id → ref → file path → content */
    private final Map<Long, Map<String, TreeMap<String, String>>> files = new LinkedHashMap<>();
    private final ObjectNode user = JSON.createObjectNode().put("id", 1).put("username", "root")
            .put("name", "Administrator").put("state", "active").put("email", "root@example.com");

    private GitlabServer() {
        ObjectNode p = newProject("app", "demo", "Demo application");
        TreeMap<String, String> main = new TreeMap<>();
        main.put("README.md", "# app\n\nDemo application.\n");
        main.put("src/App.java", "public class App {\n    public static void main(String[] a) {\n        System.out.println(\"hi\");\n    }\n}\n");
        files.get(p.get("id").asLong()).put("main", main);
        long pid = p.get("id").asLong();
        issues.get(pid).add(item(pid, 1, "Login page returns 500", "Seen after the last deploy.", "opened"));
        ObjectNode mr = item(pid, 1, "Add login page", "Adds the login form.", "opened");
        mr.put("source_branch", "feature/login").put("target_branch", "main");
        mergeRequests.get(pid).add(mr);
    }

    /** Starts on 127.0.0.1:port (0 picks a free port). */
    public static HttpServer start(int port) throws IOException {
        GitlabServer gitlab = new GitlabServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            synchronized (gitlab) {
                gitlab.handle(ex);
            }
        });
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8929);
        System.out.println("GitLab stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " (token " + TOKEN + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            // Only the PRIVATE-TOKEN header is checked here. GitLab also accepts the token as an
            // OAuth Bearer Authorization header or as a private_token query parameter, and this
            // server answers either of those with 401.
            if (!TOKEN.equals(ex.getRequestHeaders().getFirst("PRIVATE-TOKEN"))) {
                send(ex, 401, msg("401 Unauthorized"));
                return;
            }
            String raw = ex.getRequestURI().getRawPath().replaceAll("/+$", "");
            if (!raw.startsWith("/api/v4/")) {
                send(ex, 404, msg("404 Not Found"));
                return;
            }
            List<String> seg = new ArrayList<>();
            for (String s : raw.substring("/api/v4/".length()).split("/")) {
                seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            byte[] bytes = ex.getRequestBody().readAllBytes();
            JsonNode body = bytes.length == 0 ? JSON.createObjectNode() : JSON.readTree(bytes);
            route(ex, method, seg, q, body);
        } catch (IOException | RuntimeException e) {
            send(ex, 400, msg("400 Bad request - " + e.getMessage()));
        }
    }

    private void route(HttpExchange ex, String method, List<String> seg, Map<String, String> q, JsonNode body) throws IOException {
        String head = seg.get(0);
        if (head.equals("user") && seg.size() == 1 && method.equals("GET")) {
            send(ex, 200, user);
            return;
        }
        if (!head.equals("projects")) {
            send(ex, 404, msg("404 Not Found"));
            return;
        }
        if (seg.size() == 1) {
            if (method.equals("GET")) {
                String search = q.getOrDefault("search", "").toLowerCase();
                List<JsonNode> list = new ArrayList<>();
                // Projects come back in creation order, oldest first. GitLab's project list
                // defaults to newest first (created_at, descending).
                for (ObjectNode p : projects.values()) {
                    if (p.get("path_with_namespace").asText().toLowerCase().contains(search)
                            || p.get("description").asText().toLowerCase().contains(search)) {
                        list.add(p);
                    }
                }
                page(ex, list, q);
            } else if (method.equals("POST")) {
                if (!body.hasNonNull("name")) {
                    send(ex, 400, JSON.createObjectNode().put("error", "name is missing"));
                    return;
                }
                send(ex, 201, newProject(body.get("name").asText(), "root", body.path("description").asText("")));
            } else {
                send(ex, 405, msg("405 Method Not Allowed"));
            }
            return;
        }
        ObjectNode project = project(seg.get(1));
        if (project == null) {
            send(ex, 404, msg("404 Project Not Found"));
            return;
        }
        long pid = project.get("id").asLong();
        if (seg.size() == 2) {
            switch (method) {
                case "GET" -> send(ex, 200, project);
                case "PUT" -> {
                    for (String f : List.of("name", "description", "default_branch", "visibility")) {
                        if (body.hasNonNull(f)) project.put(f, body.get(f).asText());
                    }
                    project.put("last_activity_at", Instant.now().toString());
                    send(ex, 200, project);
                }
                case "DELETE" -> {
                    projects.remove(pid);
                    send(ex, 202, msg("202 Accepted"));
                }
                default -> send(ex, 405, msg("405 Method Not Allowed"));
            }
            return;
        }
        String kind = seg.get(2);
        if ((kind.equals("issues") || kind.equals("merge_requests"))) {
            items(ex, method, seg, q, body, pid, kind, kind.equals("issues") ? issues.get(pid) : mergeRequests.get(pid));
        } else if (kind.equals("repository") && seg.size() >= 4) {
            repository(ex, method, seg, q, body, pid, project);
        } else {
            send(ex, 404, msg("404 Not Found"));
        }
    }

    private void items(HttpExchange ex, String method, List<String> seg, Map<String, String> q, JsonNode body,
                       long pid, String kind, List<ObjectNode> list) throws IOException {
        if (seg.size() == 3) {
            if (method.equals("GET")) {
                String state = q.getOrDefault("state", "all");
                List<JsonNode> out = new ArrayList<>();
                for (ObjectNode i : list.reversed()) {
                    if (state.equals("all") || i.get("state").asText().equals(state)) out.add(i);
                }
                page(ex, out, q);
            } else if (method.equals("POST")) {
                if (!body.hasNonNull("title")) {
                    send(ex, 400, JSON.createObjectNode().put("error", "title is missing"));
                    return;
                }
                ObjectNode item = item(pid, list.size() + 1, body.get("title").asText(), body.path("description").asText(""), "opened");
                if (kind.equals("merge_requests")) {
                    // Only title is required here: a merge request without source_branch gets an
                    // empty one, and target_branch falls back to main. GitLab refuses a merge
                    // request that lacks source_branch or target_branch.
                    item.put("source_branch", body.path("source_branch").asText()).put("target_branch", body.path("target_branch").asText("main"));
                }
                list.add(item);
                send(ex, 201, item);
            } else {
                send(ex, 405, msg("405 Method Not Allowed"));
            }
            return;
        }
        ObjectNode item = null;
        for (ObjectNode i : list) {
            if (i.get("iid").asText().equals(seg.get(3))) item = i;
        }
        if (item == null) {
            send(ex, 404, msg("404 Not found"));
            return;
        }
        if (seg.size() == 5 && seg.get(4).equals("notes")) {
            List<ObjectNode> ns = notes.computeIfAbsent(pid + "/" + kind + "/" + seg.get(3), k -> new ArrayList<>());
            if (method.equals("GET")) {
                // Notes are listed oldest first and no sort parameter is read. GitLab lists notes
                // newest first by default.
                page(ex, new ArrayList<>(ns), q);
            } else if (method.equals("POST") && body.hasNonNull("body")) {
                ObjectNode note = JSON.createObjectNode().put("id", ids.incrementAndGet()).put("body", body.get("body").asText())
                        .put("created_at", Instant.now().toString());
                note.set("author", user);
                ns.add(note);
                item.put("user_notes_count", ns.size());
                send(ex, 201, note);
            } else {
                send(ex, 400, JSON.createObjectNode().put("error", "body is missing"));
            }
            return;
        }
        switch (method) {
            case "GET" -> send(ex, 200, item);
            case "PUT" -> {
                for (String f : List.of("title", "description")) {
                    if (body.hasNonNull(f)) item.put(f, body.get(f).asText());
                }
                String event = body.path("state_event").asText("");
                if (event.equals("close")) item.put("state", "closed");
                if (event.equals("reopen")) item.put("state", "opened");
                // GitLab's update call takes only close and reopen as state_event and merges
                // through a separate merge endpoint. This server also accepts merge here and marks
                // the merge request merged.
                if (event.equals("merge") && kind.equals("merge_requests")) item.put("state", "merged");
                item.put("updated_at", Instant.now().toString());
                send(ex, 200, item);
            }
            case "DELETE" -> {
                list.remove(item);
                send(ex, 204, null);
            }
            default -> send(ex, 405, msg("405 Method Not Allowed"));
        }
    }

    private void repository(HttpExchange ex, String method, List<String> seg, Map<String, String> q, JsonNode body,
                            long pid, ObjectNode project) throws IOException {
        Map<String, TreeMap<String, String>> refs = files.get(pid);
        if (seg.get(3).equals("tree") && method.equals("GET")) {
            TreeMap<String, String> tree = refs.get(q.getOrDefault("ref", project.get("default_branch").asText()));
            if (tree == null) {
                send(ex, 404, msg("404 Tree Not Found"));
                return;
            }
            String dir = q.getOrDefault("path", "").replaceAll("^/+|/+$", "");
            String prefix = dir.isEmpty() ? "" : dir + "/";
            TreeSet<String> seen = new TreeSet<>();
            List<JsonNode> out = new ArrayList<>();
            for (String path : tree.keySet()) {
                if (!path.startsWith(prefix)) continue;
                String rest = path.substring(prefix.length());
                int slash = rest.indexOf('/');
                String name = slash < 0 ? rest : rest.substring(0, slash);
                if (seen.add(name)) {
                    // Tree entries carry only name, path and type. GitLab's entries also carry id
                    // (the object SHA) and mode.
                    out.add(JSON.createObjectNode().put("name", name).put("path", prefix + name).put("type", slash < 0 ? "blob" : "tree"));
                }
            }
            page(ex, out, q);
            return;
        }
        if (!seg.get(3).equals("files") || seg.size() < 5) {
            send(ex, 404, msg("404 Not Found"));
            return;
        }
        boolean raw = seg.get(seg.size() - 1).equals("raw") && seg.size() > 5;
        String path = String.join("/", seg.subList(4, raw ? seg.size() - 1 : seg.size()));
        String ref = q.getOrDefault("ref", body.path("branch").asText(project.get("default_branch").asText()));
        TreeMap<String, String> tree = refs.computeIfAbsent(ref, r -> method.equals("GET") ? null : new TreeMap<>());
        switch (method) {
            case "GET" -> {
                String content = tree == null ? null : tree.get(path);
                if (content == null) {
                    send(ex, 404, msg("404 File Not Found"));
                } else if (raw) {
                    byte[] b = content.getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                    ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(b);
                    }
                } else {
                    // GitLab's file response also includes blob_id, commit_id, last_commit_id and
                    // content_sha256, which this one leaves out.
                    send(ex, 200, JSON.createObjectNode().put("file_name", path.substring(path.lastIndexOf('/') + 1))
                            .put("file_path", path).put("ref", ref).put("encoding", "base64").put("size", content.length())
                            .put("content", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8))));
                }
            }
            case "POST", "PUT" -> {
                if (!body.hasNonNull("branch") || !body.hasNonNull("content") || !body.hasNonNull("commit_message")) {
                    send(ex, 400, JSON.createObjectNode().put("error", "branch, content, commit_message are missing"));
                } else if (method.equals("POST") == tree.containsKey(path)) {
                    send(ex, 400, msg(method.equals("POST") ? "A file with this name already exists" : "A file with this name doesn't exist"));
                } else {
                    tree.put(path, body.get("content").asText());
                    send(ex, method.equals("POST") ? 201 : 200, JSON.createObjectNode().put("file_path", path).put("branch", ref));
                }
            }
            // Deleting a file checks neither branch nor commit_message, both of which GitLab
            // requires. A missing branch falls back to the query ref or the project's default
            // branch.
            case "DELETE" -> {
                if (tree.remove(path) == null) {
                    send(ex, 400, msg("A file with this name doesn't exist"));
                } else {
                    send(ex, 204, null);
                }
            }
            default -> send(ex, 405, msg("405 Method Not Allowed"));
        }
    }

    private ObjectNode newProject(String name, String namespace, String description) {
        long id = projects.isEmpty() ? 1 : ids.incrementAndGet();
        String now = Instant.now().toString();
        ObjectNode p = JSON.createObjectNode().put("id", id).put("name", name).put("path", name)
                .put("path_with_namespace", namespace + "/" + name).put("description", description)
                .put("default_branch", "main").put("visibility", "private").put("created_at", now).put("last_activity_at", now)
                .put("web_url", "http://gitlab.local/" + namespace + "/" + name);
        projects.put(id, p);
        issues.put(id, new ArrayList<>());
        mergeRequests.put(id, new ArrayList<>());
        files.put(id, new LinkedHashMap<>());
        return p;
    }

    private ObjectNode item(long pid, int iid, String title, String description, String state) {
        String now = Instant.now().toString();
        ObjectNode i = JSON.createObjectNode().put("id", ids.incrementAndGet()).put("iid", iid).put("project_id", pid)
                .put("title", title).put("description", description).put("state", state)
                .put("created_at", now).put("updated_at", now).put("user_notes_count", 0);
        i.set("author", user);
        return i;
    }

    private ObjectNode project(String idOrPath) {
        for (ObjectNode p : projects.values()) {
            if (p.get("id").asText().equals(idOrPath) || p.get("path_with_namespace").asText().equals(idOrPath)) return p;
        }
        return null;
    }

    private void page(HttpExchange ex, List<JsonNode> all, Map<String, String> q) throws IOException {
        int perPage = Math.max(1, Math.min(100, Integer.parseInt(q.getOrDefault("per_page", "20"))));
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        ArrayNode out = JSON.createArrayNode();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) {
            out.add(all.get(i));
        }
        // Only X-Total, X-Page and X-Per-Page are set. GitLab also sends X-Total-Pages,
        // X-Next-Page, X-Prev-Page and a Link header, so a client paging by those finds no next
        // page here.
        ex.getResponseHeaders().set("X-Total", String.valueOf(all.size()));
        ex.getResponseHeaders().set("X-Page", String.valueOf(page));
        ex.getResponseHeaders().set("X-Per-Page", String.valueOf(perPage));
        send(ex, 200, out);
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

    private static ObjectNode msg(String message) {
        return JSON.createObjectNode().put("message", message);
    }

    private static void send(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        if (bytes.length > 0) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
