/*
 * Base of the document text extractors: read returns a file's plain text, and cleanText tidies
 * extracted text (line endings, control characters, trailing blanks, runs of empty lines).
 */
package com.telletro.infra.harness.knowledge.utils.reader;

import java.io.File;

public abstract class BaseReader {

    public abstract String read(File file) throws Exception;

    protected String cleanText(String text) {
        if (text == null) return "";
        return text.replace("\r\n", "\n").replace('\r', '\n')
                .replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F\\uFEFF]", "")
                .replaceAll("[ \\t\\u00A0]+\n", "\n")
                .replaceAll("\n{3,}", "\n\n")
                .trim();
    }
}
