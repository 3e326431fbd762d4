package com.telletro.infra.harness.mcp;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The outside services the tools call, on localhost: weather, OCR, text to speech, image generation
 * (OpenAI-style), files to fetch, and an HTTP tool target.
 */
final class VendorStandIns {

    /**
     * Body served at /files/report.txt, kept here so tests can compare fetched text with it.
     */
    static final String REPORT = "季度报告 Q3: revenue up";

    private VendorStandIns() {
    }

    static HttpServer start() throws IOException {
        // Port 0 lets the OS choose a free port; backlog 0 takes the system default.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/weather/now", ex -> {
            Map<String, String> q = query(ex);
            // Only key "wk" is accepted; any other or missing key gets a 401 JSON body.
            if (!"wk".equals(q.get("key"))) {
                reply(ex, 401, "{\"code\":\"401\"}", "application/json");
                return;
            }
            // Temperature is 10 plus the city's length, so "Xian" gives "14".
            String city = q.get("location");
            reply(ex, 200, new JSONObject().set("code", "200").set("location", city)
                    .set("now", new JSONObject().set("temp", String.valueOf(10 + city.length()))).toString(), "application/json");
        });
        s.createContext("/ocr", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            // ISO-8859-1 maps each byte to one char, so the PNG signature byte 0x89 followed by
            // "PNG" is found anywhere in the body, a multipart upload included. The
            // X-Gate-Authorization header is echoed as auth so tests can check what was sent.
            boolean png = new String(body, StandardCharsets.ISO_8859_1).contains("\u0089PNG");
            reply(ex, 200, new JSONObject().set("auth", ex.getRequestHeaders().getFirst("X-Gate-Authorization"))
                    .set("png", png).set("text", png ? "HELLO OCR" : "").toString(), "application/json");
        });
        s.createContext("/tts", ex -> {
            JSONObject req = JSONUtil.parseObj(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Expects JSON with parameters.voice and input.text, and answers with bytes from
            // ttsBytes so tests can recompute the expected audio.
            byte[] audio = ttsBytes(req.getJSONObject("parameters").getStr("voice"), req.getJSONObject("input").getStr("text"));
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, audio.length);
            ex.getResponseBody().write(audio);
            ex.close();
        });
        s.createContext("/v1/images/generations", ex -> {
            JSONObject req = JSONUtil.parseObj(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Only "Bearer ik" is accepted; anything else gets a 401 with error.message.
            if (!"Bearer ik".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "{\"error\":{\"message\":\"invalid api key\"}}", "application/json");
                return;
            }
            // size is "WxH", so "256x256" renders a 256 by 256 black PNG returned base64-encoded
            // in data[0].b64_json.
            String[] size = req.getStr("size").split("x");
            BufferedImage img = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            reply(ex, 200, new JSONObject().set("data", JSONUtil.createArray().put(new JSONObject()
                    .set("b64_json", Base64.getEncoder().encodeToString(png.toByteArray())))).toString(), "application/json");
        });
        s.createContext("/files/report.txt", ex -> reply(ex, 200, REPORT, "text/plain"));
        // A 4 by 4 PNG sent without a Content-Type header.
        s.createContext("/files/pic.png", ex -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        // Echoes method, decoded query and X-Trace header; a body is parsed as JSON and added only
        // when non-empty, so a GET reply has no body key.
        s.createContext("/api/echo", ex -> {
            JSONObject out = new JSONObject().set("method", ex.getRequestMethod()).set("query", query(ex))
                    .set("trace", ex.getRequestHeaders().getFirst("X-Trace"));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!body.isEmpty()) {
                out.set("body", JSONUtil.parse(body));
            }
            reply(ex, 200, out.toString(), "application/json");
        });
        s.createContext("/api/plain", ex -> reply(ex, 200, "pong", "text/plain"));
        // 503 with text "busy" for testing failed calls.
        s.createContext("/api/fail", ex -> reply(ex, 503, "busy", "text/plain"));
        s.start();
        return s;
    }

    /**
     * Same input always gives the same bytes: voice "v" and text "hi" give the UTF-8 bytes of
     * "ID3v:hi".
     */
    static byte[] ttsBytes(String voice, String text) {
        return ("ID3" + voice + ":" + text).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Splits the raw query on "&" and on the first "=" of each pair, then decodes both sides once.
     * A key without "=" maps to "", a repeated key keeps its last value, and insertion order is
     * kept.
     */
    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    /**
     * Content length counts UTF-8 bytes, not chars: "上海" is 2 chars but 6 bytes.
     */
    private static void reply(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
