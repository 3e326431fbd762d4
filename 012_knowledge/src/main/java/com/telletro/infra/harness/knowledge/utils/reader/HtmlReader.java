/*
 * Reads an HTML file as UTF-8, parses it with jsoup and returns the combined text of its elements
 * with the markup removed.
 */
package com.telletro.infra.harness.knowledge.utils.reader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlReader extends BaseReader {
    @Override
    public String read(File file) throws Exception {
        String html = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        Document doc = Jsoup.parse(html);
        return doc.text();
    }
}
