/*
 * Reads a Markdown file as UTF-8 and keeps its text without the markup: heading marks, emphasis,
 * code fences, list and quote markers; links and images keep their text. Then cleanText.
 */
package com.telletro.infra.harness.knowledge.utils.reader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MarkdownReader extends BaseReader {
    @Override
    public String read(File file) throws Exception {
        String md = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        String text = md
                .replaceAll("(?m)^```.*$", "")
                .replaceAll("!\\[([^\\]]*)]\\([^)]*\\)", "$1")
                .replaceAll("\\[([^\\]]*)]\\([^)]*\\)", "$1")
                .replaceAll("(?m)^\\s{0,3}#{1,6}\\s+", "")
                .replaceAll("(?m)^\\s{0,3}>\\s?", "")
                .replaceAll("(?m)^\\s*([-*+]|\\d+\\.)\\s+", "")
                .replaceAll("(?m)^\\s*([-*_]\\s*){3,}$", "")
                .replaceAll("(\\*\\*|__|\\*|`|~~)", "")
                .replaceAll("<[^>]+>", "");
        return cleanText(text);
    }
}
