/*
 * Extracts the text of a PDF with PDFBox, page by page in reading order, then cleanText.
 */
package com.telletro.infra.harness.knowledge.utils.reader;

import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public class PdfReader extends BaseReader {
    @Override
    public String read(File file) throws Exception {
        try (PDDocument document = Loader.loadPDF(file)) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(true);
            return cleanText(stripper.getText(document));
        }
    }
}
