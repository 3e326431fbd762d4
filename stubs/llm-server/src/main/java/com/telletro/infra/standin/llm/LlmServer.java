// Stand-in: an OpenAI-compatible LLM server (GET /v1/models, POST /v1/chat/completions, plain or
// streamed as SSE, with tool calls) for runs and tests. It is not a model: it answers from the
// request it got. With tools offered and a user message last, it calls the offered tool that best
// matches the user's words, filling the arguments from the tool's JSON schema; after a tool
// result it calls an offered tool that the user named in full and that was not called since,
// else answers with that result; otherwise it echoes the user's last message.
package com.telletro.infra.standin.llm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.telletro.infra.standin.llm.Json.obj;

public final class LlmServer {

    /** The model ids that GET /v1/models lists; chat accepts any model name. */
    public static final List<String> MODELS = List.of("standin-chat", "standin-vision", "standin-asr");

    private static final Pattern PAIR = Pattern.compile("([A-Za-z_][\\w.-]*)\\s*[=:]\\s*(\"([^\"]*)\"|'([^']*)'|(\\S+))");
    private static final Pattern WORD = Pattern.compile("[a-z0-9]{3,}|\\p{IsHan}+");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private LlmServer() {
    }

    /** Starts on 127.0.0.1:port (0 picks a free port: read it from getAddress().getPort()). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LlmServer::handle);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("LLM stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7) || auth.substring(7).isBlank()) {
                error(ex, 401, "Incorrect API key provided: send 'Authorization: Bearer <key>'", "invalid_api_key");
            } else if (path.endsWith("/models") && "GET".equals(ex.getRequestMethod())) {
                List<Object> data = new ArrayList<>();
                long created = System.currentTimeMillis() / 1000;
                for (String id : MODELS) {
                    data.add(obj("id", id, "object", "model", "created", created, "owned_by", "stand-in"));
                }
                send(ex, 200, obj("object", "list", "data", data));
            } else if (path.endsWith("/chat/completions") && "POST".equals(ex.getRequestMethod())) {
                Map<?, ?> req;
                try {
                    req = (Map<?, ?>) Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    error(ex, 400, "We could not parse the JSON body of your request: " + e.getMessage(), null);
                    return;
                }
                if (!(req.get("messages") instanceof List<?> msgs) || msgs.isEmpty()
                        || !msgs.stream().allMatch(o -> o instanceof Map<?, ?> mm && mm.get("role") != null)) {
                    error(ex, 400, "'messages' must be a non-empty array of objects with a 'role'", null);
                    return;
                }
                chat(ex, req, msgs);
            } else {
                error(ex, 404, "Unknown request URL: " + ex.getRequestMethod() + " " + path, "unknown_url");
            }
        }
    }

    private static void chat(HttpExchange ex, Map<?, ?> req, List<?> msgs) throws IOException {
        Map<?, ?> last = (Map<?, ?>) msgs.getLast();
        String role = String.valueOf(last.get("role"));
        Map<String, Object> call = null;
        String text;
        if ("tool".equals(role)) {
            text = toolResults(msgs);
            String userText = lastUserText(msgs);
            if (req.get("tools") instanceof List<?> tools) {
                call = chooseTool(namedNotCalled(tools, msgs, userText), req.get("tool_choice"), userText);
            }
        } else {
            String userText = lastUserText(msgs);
            if ("user".equals(role) && req.get("tools") instanceof List<?> tools && !tools.isEmpty()) {
                call = chooseTool(tools, req.get("tool_choice"), userText);
            }
            text = "You said: " + userText;
        }
        String model = req.get("model") == null ? MODELS.getFirst() : req.get("model").toString();
        String id = "chatcmpl-" + UUID.randomUUID().toString().replace("-", "");
        long created = System.currentTimeMillis() / 1000;
        String finish = call == null ? "stop" : "tool_calls";
        String out = call == null ? text : Json.write(call);
        int prompt = Math.max(1, Json.write(msgs).length() / 4);
        int completion = Math.max(1, out.length() / 4);
        Map<String, Object> usage = obj("prompt_tokens", prompt, "completion_tokens", completion,
                "total_tokens", prompt + completion);

        if (!Boolean.TRUE.equals(req.get("stream"))) {
            Map<String, Object> message = obj("role", "assistant", "content", call == null ? text : null);
            if (call != null) message.put("tool_calls", List.of(call));
            send(ex, 200, obj("id", id, "object", "chat.completion", "created", created, "model", model,
                    "choices", List.of(obj("index", 0, "message", message, "finish_reason", finish)),
                    "usage", usage));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        List<Map<String, Object>> deltas = new ArrayList<>();
        deltas.add(obj("role", "assistant", "content", ""));
        if (Boolean.TRUE.equals(req.get("enable_thinking"))) {
            deltas.add(obj("reasoning_content", "The last message is a " + role + " message; "
                    + (call == null ? "answering with text." : "calling " + Json.get(call, "function", "name") + ".")));
        }
        if (call == null) {
            for (String piece : pieces(text)) deltas.add(obj("content", piece));
        } else {
            Map<String, Object> fn = obj("name", Json.get(call, "function", "name"), "arguments", "");
            deltas.add(obj("tool_calls", List.of(obj("index", 0, "id", call.get("id"), "type", "function", "function", fn))));
            for (String piece : pieces((String) Json.get(call, "function", "arguments"))) {
                deltas.add(obj("tool_calls", List.of(obj("index", 0, "function", obj("arguments", piece)))));
            }
        }
        for (int k = 0; k <= deltas.size(); k++) {
            boolean end = k == deltas.size();
            Map<String, Object> choice = obj("index", 0, "delta", end ? Map.of() : deltas.get(k), "finish_reason", end ? finish : null);
            event(os, Json.write(obj("id", id, "object", "chat.completion.chunk", "created", created, "model", model,
                    "choices", List.of(choice))));
        }
        if (Boolean.TRUE.equals(Json.get(req, "stream_options", "include_usage"))) {
            event(os, Json.write(obj("id", id, "object", "chat.completion.chunk", "created", created, "model", model,
                    "choices", List.of(), "usage", usage)));
        }
        event(os, "[DONE]");
    }

    /** The trailing tool messages, each named by the assistant tool call it answers. */
    private static String toolResults(List<?> msgs) {
        Map<Object, Object> names = new LinkedHashMap<>();
        for (Object o : msgs) {
            if (Json.get(o, "tool_calls") instanceof List<?> calls) {
                for (Object c : calls) names.put(Json.get(c, "id"), Json.get(c, "function", "name"));
            }
        }
        List<String> parts = new ArrayList<>();
        for (int k = msgs.size() - 1; k >= 0 && "tool".equals(Json.get(msgs.get(k), "role")); k--) {
            Object name = names.getOrDefault(Json.get(msgs.get(k), "tool_call_id"), "tool");
            parts.addFirst("The tool " + name + " returned: " + content(Json.get(msgs.get(k), "content")));
        }
        return String.join("\n", parts);
    }

    /** The offered tools that the user text names in full and that no call since the last user message made. */
    private static List<?> namedNotCalled(List<?> tools, List<?> msgs, String userText) {
        Set<Object> called = new LinkedHashSet<>();
        for (int k = msgs.size() - 1; k >= 0 && !"user".equals(Json.get(msgs.get(k), "role")); k--) {
            if (Json.get(msgs.get(k), "tool_calls") instanceof List<?> calls) {
                for (Object c : calls) called.add(Json.get(c, "function", "name"));
            }
        }
        return tools.stream().filter(t -> Json.get(t, "function", "name") instanceof String name && !called.contains(name)
                && Pattern.compile("(?<![\\w.-])" + Pattern.quote(name) + "(?![\\w.-])").matcher(userText).find()).toList();
    }

    private static String lastUserText(List<?> msgs) {
        for (int k = msgs.size() - 1; k >= 0; k--) {
            if ("user".equals(Json.get(msgs.get(k), "role"))) return content(Json.get(msgs.get(k), "content"));
        }
        return "";
    }

    /** A message's content: a string, or the text parts of a content array (images noted as [image]). */
    private static String content(Object c) {
        if (!(c instanceof List<?> parts)) return c == null ? "" : c.toString();
        StringBuilder b = new StringBuilder();
        for (Object p : parts) {
            Object t = Json.get(p, "text");
            b.append(b.isEmpty() ? "" : " ").append(t != null ? t : "[" + Json.get(p, "type") + "]");
        }
        return b.toString();
    }

    /**
     * The tool call to make, or null to answer with text: tool_choice "none" never calls, a named
     * tool_choice calls that tool; otherwise the tool whose name or description shares the most
     * words with the user text (its full name scores most), if it scores at least 2 ("required",
     * or a single tool offered, takes the best even below that).
     */
    private static Map<String, Object> chooseTool(List<?> tools, Object choice, String userText) {
        if ("none".equals(choice)) return null;
        Object forced = Json.get(choice, "function", "name");
        String lower = userText.toLowerCase();
        Set<String> words = words(lower);
        Map<?, ?> best = null;
        int bestScore = -1;
        for (Object t : tools) {
            if (!(Json.get(t, "function") instanceof Map<?, ?> fn)) continue;
            String name = String.valueOf(fn.get("name"));
            if (name.equals(forced)) { best = fn; bestScore = 1000; break; }
            int score = lower.contains(name.toLowerCase()) ? 100 : 0;
            for (String part : name.toLowerCase().split("[_\\-.]")) if (words.contains(part)) score += 10;
            for (String w : words(String.valueOf(fn.get("description")).toLowerCase())) if (words.contains(w)) score++;
            if (score > bestScore) { best = fn; bestScore = score; }
        }
        if (best == null || (bestScore < 2 && !"required".equals(choice) && tools.size() > 1)) return null;
        String name = String.valueOf(best.get("name"));
        Map<String, Object> fn = obj("name", name, "arguments", Json.write(arguments(best.get("parameters"), name, userText)));
        return obj("id", "call_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24), "type", "function", "function", fn);
    }

    /** ASCII words of 3+ letters and the two-character pairs of Han runs. */
    private static Set<String> words(String text) {
        Set<String> out = new LinkedHashSet<>();
        Matcher m = WORD.matcher(text);
        while (m.find()) {
            String w = m.group();
            if (w.charAt(0) < 128) out.add(w);
            else for (int k = 0; k + 2 <= w.length(); k++) out.add(w.substring(k, k + 2));
        }
        return out;
    }

    /**
     * Arguments from the schema: a property given in the user text as key=value (or key: value)
     * takes that value; other required properties take a value from the text by type (strings the
     * user text less the tool name and given pairs, numbers the first number in it, booleans false,
     * arrays and objects empty, or an enum's first value).
     */
    private static Map<String, Object> arguments(Object schema, String toolName, String userText) {
        Map<String, Object> args = new LinkedHashMap<>();
        if (!(Json.get(schema, "properties") instanceof Map<?, ?> props)) return args;
        Map<String, String> given = new LinkedHashMap<>();
        Matcher m = PAIR.matcher(userText);
        StringBuilder rest = new StringBuilder();
        while (m.find()) {
            if (!props.containsKey(m.group(1))) continue;
            String v = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
            given.put(m.group(1), v);
            m.appendReplacement(rest, "");
        }
        m.appendTail(rest);
        String free = rest.toString().replace(toolName, "").trim().replaceAll("\\s+", " ");
        if (free.isEmpty()) free = userText;
        List<?> required = Json.get(schema, "required") instanceof List<?> r ? r : List.of();
        for (Map.Entry<?, ?> e : props.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (given.containsKey(key) || required.contains(key)) {
                args.put(key, valueOf(e.getValue(), given.get(key), free));
            }
        }
        return args;
    }

    private static Object valueOf(Object prop, String given, String free) {
        String type = String.valueOf(Json.get(prop, "type"));
        if (given == null && Json.get(prop, "enum") instanceof List<?> en && !en.isEmpty()) return en.getFirst();
        Matcher num = NUMBER.matcher(given != null ? given : free);
        return switch (type) {
            case "integer" -> num.find() ? Long.valueOf(num.group().replaceAll("\\..*", "")) : 1L;
            case "number" -> num.find() ? Double.valueOf(num.group()) : 1.0;
            case "boolean" -> "true".equalsIgnoreCase(given);
            case "array" -> {
                List<Object> items = new ArrayList<>();
                if (given != null) {
                    for (String v : given.split(",")) if (!v.isBlank()) items.add(valueOf(Json.get(prop, "items"), v.trim(), v.trim()));
                }
                yield items;
            }
            case "object" -> new LinkedHashMap<>();
            default -> given != null ? given : free;
        };
    }

    /** Splits a text into pieces of at most 16 characters, as a model streams tokens. */
    private static List<String> pieces(String text) {
        List<String> out = new ArrayList<>();
        for (int k = 0; k < text.length(); k += 16) out.add(text.substring(k, Math.min(text.length(), k + 16)));
        return out;
    }

    private static void event(OutputStream os, String data) throws IOException {
        os.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
    }

    private static void error(HttpExchange ex, int status, String message, String code) throws IOException {
        send(ex, status, Map.of("error", obj("message", message, "type", "invalid_request_error", "code", code)));
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
