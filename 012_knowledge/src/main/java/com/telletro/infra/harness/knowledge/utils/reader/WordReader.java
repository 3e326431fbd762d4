/*
 * Extracts body text from Word files and passes it through the inherited cleanText. Names ending
 * in .docx use the XML-based parser and names ending in .doc use the binary parser. The format is
 * judged from the File's own name. Any other ending is rejected after the stream has already been
 * opened.
 */
package com.telletro.infra.harness.knowledge.utils.reader;

import java.io.File;
import java.io.FileInputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

@Slf4j
public class WordReader extends BaseReader {
    @Override
    public String read(File file) throws Exception {
        try (FileInputStream fis = new FileInputStream(file)) {
            String fileName = file.getName().toLowerCase();
            String content;

            if (fileName.endsWith(".docx")) {
                // 禁用 core properties 校验
                System.setProperty("openxml4j.disable.core.properties.validation", "true");

                XWPFDocument document = new XWPFDocument(fis);
                XWPFWordExtractor extractor = new XWPFWordExtractor(document);
                content = extractor.getText();
                extractor.close();
            } else if (fileName.endsWith(".doc")) {
                HWPFDocument document = new HWPFDocument(fis);
                WordExtractor extractor = new WordExtractor(document);
                content = extractor.getText();
                extractor.close();
            } else {
                throw new IllegalArgumentException("不支持的文件格式: " + fileName);
            }

            return cleanText(content);
        }
    }
}
