/*
 * Builds in-memory sample files of each uploadable format so tests can feed real documents that
 * carry a known text. The one static method switches on the extension and writes into one shared
 * byte buffer. Plain-text kinds are UTF-8 encoded directly, Office kinds are built with Apache
 * POI, and PDF is built with PDFBox. The buffer's bytes are returned at the end.
 */
package com.telletro.infra.harness.knowledge;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.TextBox;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Files of each uploadable kind, made here, each holding the given text. */
final class SampleFiles {

    /**
     * The extension must match a case exactly, for example "txt", not "TXT" or ".txt". Any other
     * value reaches the default branch and throws IllegalArgumentException carrying the extension.
     * Write errors from POI or PDFBox propagate as checked exceptions.
     */
    static byte[] of(String ext, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (ext) {
            case "txt" -> out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
            // The text sits in bold between a heading and a link, so a Markdown reader has to
            // strip the markup to recover it.
            case "md" -> out.writeBytes(("# Title\n\n**" + text + "** [link](http://localhost/x)\n").getBytes(StandardCharsets.UTF_8));
            // The first data cell is the quoted "a, b", so a reader has to honour CSV quoting
            // rather than split on every comma.
            case "csv" -> out.writeBytes(("name,note\n\"a, b\",\"" + text + "\"\n").getBytes(StandardCharsets.UTF_8));
            case "html" -> out.writeBytes(("<html><body><h1>T</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            case "docx" -> {
                try (XWPFDocument d = new XWPFDocument()) {
                    d.createParagraph().createRun().setText(text);
                    d.write(out);
                }
            }
            case "xlsx", "xls" -> {
                // One Workbook variable covers both formats: XSSF writes xlsx and HSSF writes the
                // legacy binary xls. The try-with-resources closes the workbook after it is
                // written.
                try (Workbook wb = ext.equals("xlsx") ? new XSSFWorkbook() : new HSSFWorkbook()) {
                    Sheet sheet = wb.createSheet("Data");
                    Row row = sheet.createRow(0);
                    row.createCell(0).setCellValue(text);
                    // A numeric cell sits beside the text, so an extractor also meets a non-string
                    // cell in the same row.
                    row.createCell(1).setCellValue(42);
                    wb.write(out);
                }
            }
            case "pptx", "ppt" -> {
                // XMLSlideShow writes pptx and HSLFSlideShow writes ppt, both through the common
                // SlideShow interface.
                try (SlideShow<?, ?> show = ext.equals("pptx") ? new XMLSlideShow() : new HSLFSlideShow()) {
                    TextBox<?, ?> box = show.createSlide().createTextBox();
                    box.setText(text);
                    show.write(out);
                }
            }
            case "pdf" -> {
                try (PDDocument d = new PDDocument()) {
                    PDPage page = new PDPage();
                    d.addPage(page);
                    // The inner try closes the content stream before the document is saved, so the
                    // page's drawing is finished when save runs.
                    try (PDPageContentStream cs = new PDPageContentStream(d, page)) {
                        cs.beginText();
                        // Helvetica is one of the standard 14 fonts and is not embedded; showText
                        // throws for characters that font cannot encode.
                        cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                        // The text starts 50 points from the left and 700 points up from the
                        // bottom of the default page size.
                        cs.newLineAtOffset(50, 700);
                        cs.showText(text);
                        cs.endText();
                    }
                    d.save(out);
                }
            }
            default -> throw new IllegalArgumentException(ext);
        }
        return out.toByteArray();
    }
}
