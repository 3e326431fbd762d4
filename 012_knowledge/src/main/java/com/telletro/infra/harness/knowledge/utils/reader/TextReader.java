/*
 * Reads the whole file as UTF-8 text and returns it after passing it through the inherited
 * cleanText.
 */
package com.telletro.infra.harness.knowledge.utils.reader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TextReader extends BaseReader {
    @Override
    public String read(File file) throws Exception {
        String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        return cleanText(content);
    }
}
