/*
 * A byte buffer for one HID report whose first byte is the report id, with field bits following
 * from byte 1. getValue and setValue locate a field by HIDData offset and size and move its bits
 * least significant first.
 */
package brasanex.shut.parser;

import brasanex.shut.imp.ShutTool;

public class Report implements Cloneable {
    private boolean valid;

    private int reportId;

    private int size;

    private byte[] buffer;

    public Report(int reportId, int parseSize) {
        this.reportId = reportId;

        // Bits to bytes, truncating, plus one id byte: 24 bits give 4 bytes and 20 bits give 3, so
        // bits past the buffer are skipped by the loop bounds.
        this.size = 1 + parseSize / 8;

        this.buffer = new byte[size];

        this.buffer[0] = (byte) reportId;
    }

    @Override
    public String toString() {
        return "reportid=" + reportId + ", size=" + size;
    }

    @Override
    public Object clone() {
        try {
            Report report = (Report) super.clone();

            // Copies the buffer so the clone's bytes change independently of this report.
            report.buffer = new byte[this.size];

            for (int i = 0; i < this.size; i++) {
                report.buffer[i] = this.buffer[i];
            }

            return report;
        } catch (CloneNotSupportedException e) {

            return null;
        }
    }

    /**
     * Collects size bits starting at offset + 8; bit b sits in byte b >> 3 at position b % 8. With
     * offset 0, size 16 and buffer {id, 0x34, 0x12} the result is 0x1234.
     */
    public int getValue(HIDData hdata) {

        int bit = hdata.getOffset() + 8;

        int weight = 0;

        int value = 0;

        hdata.setValue(0);

        int size = hdata.getSize();

        while (weight < size && bit >= 0 && (bit >> 3) < buffer.length) {

            int state = buffer[bit >> 3] & (1 << ((bit) % 8));

            if (state != 0) {
                value += 1 << weight;
            }

            weight++;

            bit++;
        }

        // A raw value above logMax goes to ShutTool.formatValue with the field's byte length
        // ((size - 1) / 8) + 1, so 12 bits give 2.
        if (value > hdata.getLogMax()) {
            value = ShutTool.formatValue(value, ((size - 1) / 8) + 1 & 0xff);
        }

        hdata.setValue(value);

        return value;

    }

    /**
     * Writes the low size bits of value into the same positions getValue reads, clearing zero bits
     * as well as setting ones.
     */
    public void setValue(HIDData hdata, int value) {
        int bit = hdata.getOffset() + 8;

        int weight = 0;

        hdata.setValue(value);

        int size = hdata.getSize();

        while (weight < size && bit >= 0 && (bit >> 3) < buffer.length) {

            int state = value & (1 << weight);

            if (state != 0) {

                buffer[bit / 8] |= (1 << bit % 8);
            } else {
                buffer[bit / 8] &= ~(1 << bit % 8);
            }

            weight++;

            bit++;
        }

    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getReportId() {
        return reportId;
    }

    /**
     * Keeps byte 0 in step with the id.
     */
    public void setReportId(int reportId) {
        this.reportId = reportId;
        this.buffer[0] = (byte) reportId;
    }

    public int getSize() {
        return size;
    }

    /**
     * Only the recorded size changes; the buffer keeps its length.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
