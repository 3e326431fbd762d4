/*
 * Extracts the cells of .xls and .xlsx workbooks with POI: one block per sheet headed by its name,
 * one line per row with the formatted cell values separated by tabs, then cleanText.
 */
package com.telletro.infra.harness.knowledge.utils.reader;

import java.io.File;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader extends BaseReader {
    @Override
    public String read(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
            for (Sheet sheet : workbook) {
                sb.append(sheet.getSheetName()).append('\n');
                for (Row row : sheet) {
                    StringBuilder line = new StringBuilder();
                    for (Cell cell : row) {
                        if (!line.isEmpty()) line.append('\t');
                        line.append(formatter.formatCellValue(cell));
                    }
                    if (!line.toString().isBlank()) sb.append(line).append('\n');
                }
                sb.append('\n');
            }
        }
        return cleanText(sb.toString());
    }
}
