/*
 * Reads a CSV file as UTF-8 (RFC 4180 quoting: quoted fields may hold commas, doubled quotes and
 * line breaks) and returns one line per record with the fields separated by tabs, then cleanText.
 */
package com.telletro.infra.harness.knowledge.utils.reader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CsvReader extends BaseReader {
    @Override
    public String read(File file) throws Exception {
        String csv = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                out.append(field).append('\t');
                field.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < csv.length() && csv.charAt(i + 1) == '\n') i++;
                out.append(field).append('\n');
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        out.append(field);
        return cleanText(out.toString());
    }
}
