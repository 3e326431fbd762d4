/*
 * Picks a text extractor from the extension of a file name and returns the extracted text with its
 * length. extract lower-cases the part after the last dot and maps it to a new reader instance. It
 * reads the given file and wraps the text and a count in ExtractResult. An unknown or missing
 * extension throws before any reading starts.
 */
package com.telletro.infra.harness.knowledge.utils.reader;

import java.io.File;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DocumentReaderFactory {

    public static class ExtractResult {
        private final String text;
        private final int wordCount;

        public ExtractResult(String text, int wordCount) {
            this.text = text;
            this.wordCount = wordCount;
        }

        public String getText() { return text; }
        public int getWordCount() { return wordCount; }
    }

    public static ExtractResult extract(File file, String fileName) throws Exception {
        String ext = getExtension(fileName);
        log.info("开始提取文档文本: fileName={}, ext={}", fileName, ext);

        BaseReader reader = getReader(ext);
        String text = reader.read(file);
        // The count is the string's character length, not a word tally, and is 0 when the reader
        // returns null.
        int wordCount = text != null ? text.length() : 0;

        log.info("文档文本提取完成: fileName={}, wordCount={}", fileName, wordCount);
        return new ExtractResult(text, wordCount);
    }

    private static BaseReader getReader(String ext) {
        switch (ext) {
            case "txt":
                return new TextReader();
            case "md":
                return new MarkdownReader();
            case "csv":
                return new CsvReader();
            case "html":
            case "htm":
                return new HtmlReader();
            case "pdf":
                return new PdfReader();
            case "doc":
            case "docx":
                return new WordReader();
            case "xls":
            case "xlsx":
                return new ExcelReader();
            case "ppt":
            case "pptx":
                return new PptReader();
            default:
                // An empty extension from getExtension also lands here, so names without a dot are
                // rejected.
                throw new UnsupportedOperationException("不支持的文件类型: " + ext);
        }
    }

    private static String getExtension(String fileName) {
        if (fileName == null || !fileName.contains(".")) {
            return "";
        }
        // Only the last dot counts: report.final.DOCX gives docx, while data.tar.gz gives gz and
        // is rejected.
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
    }
}
