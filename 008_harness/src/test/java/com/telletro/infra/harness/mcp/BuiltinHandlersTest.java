/*
 * Posts to the builtin-handler test endpoint for four handlers whose outside services run on
 * localhost, and checks the exact text each one replies with. run builds the request from the
 * handler name, its preset params and optional call arguments. It logs in as user 101 in org 7 and
 * returns the data string. Where a handler stores a file, the test cuts the link from the end of
 * the message with urlAfter and downloads it with fetch. That checks the stored bytes, not just
 * the message.
 */
package com.telletro.infra.harness.mcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** OCR, text to speech, image generation and file upload, tested from the tools page against services on localhost. */
class BuiltinHandlersTest extends McpTestBase {

    static final String TEST = "/api/infra/harness/mcp/tools/test-builtin-handler";

    String run(String handler, String params, String args) throws Exception {
        // Map.of rejects null values. So when args is null the inputArguments key is left out
        // entirely rather than mapped to null.
        Map<String, String> body = args == null ? Map.of("handlerName", handler, "builtinParams", params)
                : Map.of("handlerName", handler, "builtinParams", params, "inputArguments", args);
        // Logs in again on every call. asText gives an empty string if data is missing, so a
        // failed call surfaces as a mismatched assertion.
        return send(login(101, 7), post(TEST), body).path("data").asText();
    }

    /**
     * Uses a plain JDK HTTP client because the returned links are real URLs, outside MockMvc's
     * reach.
     */
    static byte[] fetch(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    static String urlAfter(String text, String marker) {
        return text.substring(text.indexOf(marker) + marker.length()).trim();
    }

    @Test
    void ocrSendsTheDownloadedImage() throws Exception {
        // The endpoint preset points the handler at the OCR path of the local vendor server.
        String params = "[{\"name\":\"apiKey\",\"value\":\"ok\"},{\"name\":\"endpoint\",\"value\":\"" + vendor("/ocr") + "\"}]";
        String out = run("ocrRecognizer", params, "[{\"name\":\"imageUrl\",\"value\":\"" + vendor("/files/pic.png") + "\"}]");
        assertEquals("测试成功! 执行结果: {\"auth\":\"ok\",\"png\":true,\"text\":\"HELLO OCR\"}", out);
        // A file: URL must be refused. The refusal still carries the success prefix, because the
        // handler reports it as its result text.
        assertEquals("测试成功! 执行结果: OCR 识别失败：图片 URL 仅支持 http 或 https 协议",
                run("ocrRecognizer", params, "[{\"name\":\"imageUrl\",\"value\":\"file:///etc/hosts\"}]"));
    }

    @Test
    void textToSpeechStoresTheAudio() throws Exception {
        String params = "[{\"name\":\"apiKey\",\"value\":\"tk\"},{\"name\":\"endpoint\",\"value\":\"" + vendor("/tts") + "\"},"
                + "{\"name\":\"voice\",\"value\":\"longyue\"}]";
        String out = run("textToSpeech", params, "[{\"name\":\"text\",\"value\":\"你好\"}]");
        assertTrue(out.contains("语音合成成功！音频链接（24小时有效）: "), out);
        // The stored audio must equal, byte for byte, what the TTS service yields for voice
        // longyue and the text 你好.
        assertArrayEquals(VendorStandIns.ttsBytes("longyue", "你好"), fetch(urlAfter(out, "有效）: ")));
        // Removing "tk" empties only the apiKey value, since neither the URL nor the voice
        // contains it. That must produce the missing-key message.
        assertTrue(run("textToSpeech", params.replace("tk", ""), "[{\"name\":\"text\",\"value\":\"x\"}]").endsWith("未配置 API 密钥，请在参数配置中填写 apiKey"));
    }

    @Test
    void imageGeneratorUploadsTheGeneratedImage() throws Exception {
        // The provider has padding and mixed case, width is a number and height a string. The call
        // must still succeed with both forms.
        String out = run("imageGenerator", "[{\"name\":\"apiKey\",\"value\":\"ik\"},{\"name\":\"provider\",\"value\":\" ZenMux \"}]",
                "[{\"name\":\"sceneDesc\",\"value\":\"草地上的金毛\"},{\"name\":\"width\",\"value\":64},{\"name\":\"height\",\"value\":\"48\"}]");
        assertTrue(out.startsWith("测试成功! 执行结果: 草地上的金毛 图片地址："), out);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(fetch(urlAfter(out, "图片地址："))));
        // The downloaded image must have the requested 64x48 size, proving width and height were
        // passed on.
        assertEquals(64, img.getWidth());
        assertEquals(48, img.getHeight());

        // With the key "bad" and no provider, the failure text must carry the remote "invalid api
        // key" message.
        String denied = run("imageGenerator", "[{\"name\":\"apiKey\",\"value\":\"bad\"}]", "[{\"name\":\"sceneDesc\",\"value\":\"x\"}]");
        assertTrue(denied.contains("图片生成失败") && denied.contains("invalid api key"), denied);
    }

    @Test
    void fileUploadStoresTheFetchedFile() throws Exception {
        // The fileName carries a "../" segment. The test checks only that the upload succeeds and
        // that the content matches REPORT.
        String out = run("fileUpload", "[]", "[{\"name\":\"fileUrl\",\"value\":\"" + vendor("/files/report.txt")
                + "\"},{\"name\":\"fileName\",\"value\":\"../q3.txt\"}]");
        assertTrue(out.contains("文件上传成功！访问链接（24小时有效）: "), out);
        assertEquals(VendorStandIns.REPORT, new String(fetch(urlAfter(out, "有效）: ")), StandardCharsets.UTF_8));
        // With no inputArguments, fileUpload runs a connectivity check and answers with a
        // storageId instead of a link.
        assertTrue(run("fileUpload", "[]", null).startsWith("连接成功! 文件上传正常，返回 storageId: "));
        // An ftp URL must be refused with the http/https-only message at the end of the reply.
        assertTrue(run("fileUpload", "[]", "[{\"name\":\"fileUrl\",\"value\":\"ftp://host/a.txt\"}]").endsWith("仅支持 http/https 协议的文件 URL"));
    }
}
