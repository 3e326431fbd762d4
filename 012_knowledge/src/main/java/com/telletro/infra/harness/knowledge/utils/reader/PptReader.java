/*
 * Extracts all slide text from PowerPoint files. Names ending in .pptx use the XML-based parser,
 * and every other name uses the binary parser.
 */
package com.telletro.infra.harness.knowledge.utils.reader;

import java.io.File;
import java.io.FileInputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.sl.extractor.SlideShowExtractor;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.xslf.usermodel.XMLSlideShow;

@Slf4j
public class PptReader extends BaseReader {
    @Override
    public String read(File file) throws Exception {
        try (FileInputStream fis = new FileInputStream(file)) {
            String fileName = file.getName().toLowerCase();
            SlideShow<?, ?> ppt;
            // The choice uses the File's own name, not the name given to the factory. A file whose
            // name lacks .pptx is parsed as the binary format.
            if (fileName.endsWith(".pptx")) {
                ppt = new XMLSlideShow(fis);
            } else {
                ppt = new HSLFSlideShow(fis);
            }

            try {
                SlideShowExtractor<?, ?> extractor = new SlideShowExtractor<>((SlideShow<?, ?>) ppt);
                String text = extractor.getText();
                extractor.close();
                return text;
            } finally {
                // The slide show is closed even if extraction fails; the outer try then closes the
                // input stream.
                ppt.close();
            }
        }
    }
}
