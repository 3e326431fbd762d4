/*
 * Walks a raw HID report descriptor one item at a time and turns each main-item field into a
 * filled HIDData with its collection path and bit offset. Descriptor bytes come from a per-port
 * file through readReportDesc or are written into getReportDesc with setReportDescSize; reset must
 * come first, because the cursor, repeat counter and offset tables persist across calls. Each
 * HIDParseNode call stops on one field, calls the listener with this parser and returns true, so
 * callers loop until it returns false. The per-report 0xB0 totals left in offsetTab are what
 * ReportMap sizes reports from.
 */
package brasanex.shut.parser;

import cn.hutool.core.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import brasanex.shut.imp.ShutTool;

public class HIDParser implements ConstParser {

    /**
     * Descriptor buffer capacity; bytes past 4096 are not read.
     */
    public static final int REPORT_DSC_SIZE = 4096;
    /**
     * Usage queue capacity; the usage item stores at most 49, so the left shift, which reads slot
     * ii + 1, stays inside the array.
     */
    public static final int USAGE_TAB_SIZE = 50;
    /**
     * Report ids index offsetTab, so only ids 0 to 255 get offsets.
     */
    public static final int MAX_REPORT = 256;
    /**
     * Data byte count indexed by the low two bits of an item prefix: 0, 1, 2 or 4.
     */
    public static final char[] ITEM_SIZE = {0, 1, 2, 4};

    private byte[] reportDesc = new byte[REPORT_DSC_SIZE];

    private int reportDescSize;

    /**
     * Read cursor into reportDesc; it survives between HIDParseNode calls.
     */
    private int pos;

    private byte item;

    private int value;
    /**
     * 公用
     */
    private HIDData data = new HIDData();

    /**
     * Running bit totals per report id: row 0 for 0xB0 items, row 1 for 0x80 items.
     */
    private int[][] offsetTab = new int[2][MAX_REPORT];

    private int reportCount;

    /**
     * Repeats still owed by the current main item; while nonzero, HIDParseNode reuses item and
     * value instead of reading the next prefix.
     */
    private int count;

    private int upage;

    /**
     * Pending local usages, filled in order and consumed from slot 0.
     */
    private HIDNode[] usageTab = new HIDNode[USAGE_TAB_SIZE];

    private int usageSize;

    /**
     * Node数量
     */
    private int nObject;

    private HIDParserListener listener;

    public HIDParser() {
        for (int i = 0; i < USAGE_TAB_SIZE; i++) {
            // Nodes are created once here and afterwards only overwritten in place by the usage
            // and reset code.
            usageTab[i] = new HIDNode(0, 0);
        }
    }


    public int[][] getOffsetTab() {
        return offsetTab;
    }

    public byte[] getReportDesc() {
        return this.reportDesc;
    }

    public int getReportDescSize() {
        return reportDescSize;
    }

    public void setReportDescSize(int reportDescSize) {
        this.reportDescSize = reportDescSize;
    }

    public HIDParserListener getListener() {
        return listener;
    }

    public void setListener(HIDParserListener listener) {
        this.listener = listener;
    }

    public HIDData getData() {
        return data;
    }

    private String getReportDescFile(String commName) {

        // Slashes become underscores so the port name is one file name: usb/1 gives
        // config/usb_1_REPORT.des where the separator is a slash.
        commName = commName.replaceAll("/", "_");

        return "config" + File.separator + commName + "_REPORT.des";
    }

    /**
     * Loads the saved descriptor for commName. A missing file returns false with size 0; otherwise
     * bytes are read until end of file or a full buffer and true is returned, even for an empty
     * file. The cursor pos is not rewound here.
     */
    public boolean readReportDesc(String commName) {
        InputStream in = null;

        this.reportDescSize = 0;

        try {
            String fileName = getReportDescFile(commName);

            File file = new File(fileName);

            if (!file.exists()) {
                return false;
            }

            in = new FileInputStream(fileName);

            int len;

            while ((this.reportDescSize < REPORT_DSC_SIZE)
                    && ((len = in.read(this.reportDesc, this.reportDescSize, (REPORT_DSC_SIZE - this.reportDescSize)))
                    > 0)) {
                this.reportDescSize += len;
            }

            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IoUtil.close(in);
        }
    }

    /**
     * Saves the first reportDescSize bytes under the same per-port name readReportDesc uses; an
     * IOException is swallowed.
     */
    public void writeReportDesc(String commName) {

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(getReportDescFile(commName));

            out.write(reportDesc, 0, reportDescSize);

            out.flush();
        } catch (IOException e) {
        } finally {

            IoUtil.close(out);
        }
    }

    /**
     * Advances to the next field and returns true, or returns false once the descriptor is used
     * up. With allNodes set it also stops on each collection.
     */
    public boolean HIDParseNode(boolean allNodes) {

        boolean found = false;
        int end = Math.min(reportDescSize, reportDesc.length);

        while (!found && pos < end) {
            if (count == 0) {
                item = reportDesc[pos++];

                value = 0;

                // get item size
                int bLen = ITEM_SIZE[item & 0x3];

                // An item whose data would run past the end moves the cursor to the end and ends
                // the walk.
                if (pos + bLen > end) {
                    pos = end;
                    break;
                }

                //value assembly
                for (int i = 0; i < bLen; i++) {
                    // Data bytes are little-endian: 0x34 then 0x12 give 0x1234.
                    value += (reportDesc[pos++] & 0xFF) << (i * 8);
                }
            }

            // Masking off the two size bits leaves tag and type, so 0x75, 0x76 and 0x77 all count
            // as report size.
            switch (item & 0xFC) {
                // Global item：
                case 0x74: // report size

                    data.setSize(value);

                    break;

                case 0x84: // report id
                    data.setReportId(value);
                    break;

                case 0x94: // report count

                    reportCount = value;

                    break;

                // A raw exponent from 8 to 15 is stored as its negative byte: 0x0E becomes 0xFE,
                // which is -2.
                case 0x54: // unit exponent

                    data.setUnitExp((byte) value);

                    byte b = data.getUnitExp();

                    //negative value
                    if (b > 7) {
                        data.setUnitExp((byte) (b | 0xF0));
                    }

                    break;

                case 0x34: // physical minimum

                    // The item's data length goes to ShutTool.formatValue with the raw value; the
                    // other three range items do the same.
                    data.setPhyMin(ShutTool.formatValue(value, ITEM_SIZE[item & 0x3]));

                    break;

                case 0x44: // physical maximum

                    data.setPhyMax(ShutTool.formatValue(value, ITEM_SIZE[item & 0x3]));

                    break;


                case 0x14: // logical minimum

                    data.setLogMin(ShutTool.formatValue(value, ITEM_SIZE[item & 0x3]));

                    break;

                case 0x24: // logical maximum

                    data.setLogMax(ShutTool.formatValue(value, ITEM_SIZE[item & 0x3]));

                    break;

                case 0x04: // usage page

                    upage = value;

                    break;
                case 0x64: // unit
                    data.setUnit(value);
                    break;

                // Skips as many bytes as the low byte of the assembled data gives.
                case 0xFC: // long item
                    //跳过byte
                    pos += (value & 0xFF);

                    break;

                // Input, Output and Feature main items. Each field of the item costs one call: the
                // first call seeds count from report count, and later calls replay this case until
                // count reaches zero.
                case 0x90:
                case 0x80:
                case 0xB0:
                    found = true;

                    nObject++;

                    if (count == 0) {
                        this.count = this.reportCount;
                    }

                    // The field's leaf is the head of the usage queue, and the queue then shifts
                    // left by one: with report count 3 and usages A and B, the three fields end in
                    // A, B and then a (0, 0) node left by resetLocalState.
                    boolean pushed = pushPathNode(usageTab[0].getUpage(), usageTab[0].getUsage());

                    if (usageSize > 0) {
                        for (int ii = 0; ii < usageSize; ii++) {
                            usageTab[ii].setUpage(usageTab[ii + 1].getUpage());
                            usageTab[ii].setUsage(usageTab[ii + 1].getUsage());
                        }

                        usageSize--;
                    }

                    data.setType(item & 0xFC);

                    data.setAttribute(value);

                    // Offset is read before the size is added, so two 0xB0 fields of 8 and 16 bits
                    // in report 3 get offsets 0 and 8 and leave a total of 24.
                    data.setOffset(getReportOffset(data.getReportId(), item & 0xFC));

                    // The listener sees the path with the leaf still on it.
                    if (listener != null) {
                        listener.parsedHIDData(this);
                    }

                    //累加
                    addReportOffset(data.getReportId(), item & 0xFC, data.getSize());

                    //弹出叶子节点
                    if (pushed) {
                        // Pops only what this call pushed, leaving the collection path as it was
                        // before the field.
                        data.getPath().popNode();
                    }

                    count--;

                    // After the last repeat the usage queue is emptied for the next main item.
                    if (count == 0) {
                        resetLocalState();
                    }

                    break;

                // A usage with 4 data bytes carries its own page in the upper 16 bits; shorter
                // ones take the current usage page. Usages beyond 49 are dropped.
                case 0x08:
                    // Local item: usage
                    if (usageSize < USAGE_TAB_SIZE - 1) {
                        if ((item & 0x3) > 2) {
                            usageTab[usageSize].setUpage((value >> 16) & 0xFFFF);
                        } else {
                            usageTab[usageSize].setUpage(upage);
                        }

                        usageTab[usageSize].setUsage(value & 0xFFFF);

                        usageSize++;
                    }
                    break;

                // The collection's usage becomes a path node. A type byte of 0x80 or more adds a
                // second node on page 0xFF, so 0x82 gives (0xFF, 2), and end collection removes
                // both.
                case 0xA0: // collection

                    /*
                     *  collection nodes are only reported if requested explicitly
                     */
                    found = allNodes;

                    pushPathNode(usageTab[0].getUpage(), usageTab[0].getUsage());

                    if (usageSize > 0) {

                        for (int ii = 0; ii < usageSize; ii++) {
                            usageTab[ii].setUsage(usageTab[ii + 1].getUsage());
                            usageTab[ii].setUpage(usageTab[ii + 1].getUpage());

                        }

                        usageSize--;

                    }
                    if (value >= 0x80) {
                        pushPathNode(0xFF, value & 0x7F);
                    }

                    resetLocalState();

                    break;

                // Pops the page-0xFF node first when it is on top, then one more node for the
                // collection itself.
                case 0xC0: // end collection
                    if (data.getPath().getSize() > 0
                            && (data.getPath().peekNode().getUpage() & 0xFFFF) == 0xFF) {
                        data.getPath().popNode();
                    }
                    if (data.getPath().getSize() > 0) {
                        data.getPath().popNode();
                    }

                    resetLocalState();

                    break;

            }
        }

        return (found);
    }

    /**
     * Ids outside 0 to 255 and 0x90 items always start at bit 0.
     */
    private int getReportOffset(int reportID, int reportType) {
        if (reportID < 0 || reportID >= MAX_REPORT) {
            return 0;
        }

        if (reportType == 0xB0) {
            return offsetTab[0][reportID];
        }

        if (reportType == 0x80) {
            return offsetTab[1][reportID];
        }

        return 0;
    }


    /**
     * Only 0xB0 and 0x80 items accumulate; 0x90 items and ids outside the table add nothing.
     */
    private void addReportOffset(int reportID,
                                 int reportType,
                                 int size) {
        if (reportID < 0 || reportID >= MAX_REPORT) {
            return;
        }

        if (reportType == 0xB0) {
            offsetTab[0][reportID] += size;
        } else if (reportType == 0x80) {
            offsetTab[1][reportID] += size;
        }
    }

    /**
     * Returns false when the path already holds 8 nodes, which tells the caller not to pop.
     */
    private boolean pushPathNode(int upage, int usage) {
        HIDPath path = data.getPath();

        if (path.getSize() >= HIDPath.MAX_HID_PATH_SIZE) {
            return false;
        }

        path.pushNode(upage, usage);
        return true;
    }

    /**
     * Rewinds the cursor and clears counters, offsets and the shared field details; the descriptor
     * bytes and the collection path in data are left as they are.
     */
    public void reset() {
        this.pos = 0;
        this.count = 0;
        this.reportCount = 0;
        this.nObject = 0;
        this.usageSize = 0;

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < MAX_REPORT; j++) {
                this.offsetTab[i][j] = 0;
            }
        }

        this.data.reset();

    }

    /**
     * Empties the usage queue and zeroes every slot, so unfilled slots read as (0, 0).
     */
    private void resetLocalState() {
        this.usageSize = 0;

        for (int i = 0; i < USAGE_TAB_SIZE; i++) {
            usageTab[i].reset();
        }
    }


}
