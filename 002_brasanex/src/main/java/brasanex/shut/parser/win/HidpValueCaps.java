/*
 * Decodes one 72-byte value-capability record into typed fields. The inherited WinParser.parse
 * walks ITEM_SIZE, assembles each item little-endian from 1, 2 or 4 bytes, and hands the index and
 * value to setValue. setValue keeps the mapped items and turns the one-byte flag items into
 * booleans through toBoolean. WinHIDParser builds one instance per record, using the count from
 * HidpCaps, and keeps them in buffer order.
 */
package brasanex.shut.parser.win;

/*
 /*****************************************************************************************************************
 * Data types for the Global item in the parsed Report Descriptor.
 * This is attached to the Value and Button Caps if the Global
 * item was in effect for that Main item.
 * All ranges are inclusive and are present and valid iff ULONG bIsRange != 0
 ****************************************************************************************************************/
public class HidpValueCaps extends WinParser
{
    /**
     * Equals the sum of ITEM_SIZE (by row 6+7+4+7+8+16+12+8+4 = 72); WinParser.parse returns false
     * for a buffer of any other length.
     */
    public static final int SIZE = 72;
    /**
     * Byte widths of the 34 items in record order, with offsets given by the running sum. Items 7
     * to 12 are single bytes at offsets 12 to 17, items 20 to 25 are 4-byte values at offsets 32
     * to 55, and items 26 to 33 are 2-byte values at offsets 56 to 71.
     */
    private static final int[] ITEM_SIZE = {2, 1, 1, 2,
                                            2, 2, 2, 1,
                                            1, 1, 1, 1,
                                            1, 2, 2, 2,
                                            2, 2, 2, 2,
                                            4, 4, 4, 4,
                                            4, 4, 2, 2,
                                            2, 2, 2, 2,
                                            2, 2
    };

    private int usagePage;
    private int reportID;
    /**
     * Flag fields are true only when their source byte is exactly 1, because toBoolean compares
     * with 1; a byte of 2 or 0xFF yields false.
     */
    private boolean isAlias;
    private int bitField;
    private int linkCollection;
    private int linkUsage;
    private int linkUsagePage;
    private boolean isRange;
    private boolean isStringRange;
    private boolean isDesignatorRange;
    private boolean isAbsolute;
    private boolean hasNull;
    private int bitSize;
    private int reportCount;
    private int unitsExp;
    private int units;
    /**
     * These come from 4-byte items, so all 32 bits land in the int and a stored negative keeps its
     * sign: bytes FF FF FF FF wrap to -1.
     */
    private int logicalMin;
    private int logicalMax;
    private int physicalMin;
    private int physicalMax;
    /**
     * These come from 2-byte items, so each lies between 0 and 65535 with no sign extension.
     */
    private int usageMin;
    private int usageMax;
    private int stringMin;
    private int stringMax;
    private int designatorMin;
    private int designatorMax;
    private int dataIndexMin;
    private int dataIndexMax;

    /**
     * getSize
     * get the size of items in WIN structure.
     *
     * @return int
     */
    public int getSize()
    {
        return HidpValueCaps.SIZE;
    }

    /**
     * getItemSizes
     * get the size of each item
     *
     * @return int[]
     */
    public int[] getItemSizes()
    {
        return ITEM_SIZE;
    }

    /**
     * Index 12, indices 15 to 19 and any index past 33 match no case and change nothing. parse
     * still steps past their bytes, because the offset is advanced by ITEM_SIZE and not by this
     * switch.
     */
    public void setValue(final int index, final int value)
    {
        switch (index)
        {
        case 0:
            this.usagePage = value;
            break;
        case 1:
            this.reportID = value;
            break;
        case 2:
            this.isAlias = toBoolean(value);
            break;
        case 3:
            this.bitField = value;
            break;
        case 4:
            this.linkCollection = value;
            break;
        case 5:
            this.linkUsage = value;
            break;
        case 6:
            this.linkUsagePage = value;
            break;
        case 7:
            this.isRange = toBoolean(value);
            break;
        case 8:
            this.isStringRange = toBoolean(value);
            break;
        case 9:
            this.isDesignatorRange = toBoolean(value);
            break;
        case 10:
            this.isAbsolute = toBoolean(value);
            break;
        case 11:
            this.hasNull = toBoolean(value);
            break;
        case 13:
            this.bitSize = value;
            break;
        case 14:
            this.reportCount = value;
            break;
        // Items 20 to 25 are the 4-byte values starting at offset 32, right after the unmapped
        // 2-byte items 15 to 19.
        case 20:
            this.unitsExp = value;
            break;
        case 21:
            this.units = value;
            break;
        case 22:
            this.logicalMin = value;
            break;
        case 23:
            this.logicalMax = value;
            break;
        case 24:
            this.physicalMin = value;
            break;
        case 25:
            this.physicalMax = value;
            break;
        case 26:
            this.usageMin = value;
            break;
        case 27:
            this.usageMax = value;
            break;
        case 28:
            this.stringMin = value;
            break;
        case 29:
            this.stringMax = value;
            break;
        case 30:
            this.designatorMin = value;
            break;
        case 31:
            this.designatorMax = value;
            break;
        case 32:
            this.dataIndexMin = value;
            break;
        case 33:
            this.dataIndexMax = value;
            break;
        }
    }

    public int getUsagePage()
    {
        return this.usagePage;
    }

    public int getReportID()
    {
        return this.reportID;
    }

    public boolean isIsAlias()
    {
        return this.isAlias;
    }

    public int getBitField()
    {
        return this.bitField;
    }

    public int getLinkCollection()
    {
        return this.linkCollection;
    }

    public int getLinkUsage()
    {
        return this.linkUsage;
    }

    public int getLinkUsagePage()
    {
        return this.linkUsagePage;
    }

    public boolean isIsRange()
    {
        return this.isRange;
    }

    public boolean isIsStringRange()
    {
        return this.isStringRange;
    }

    public boolean isIsDesignatorRange()
    {
        return this.isDesignatorRange;
    }

    public boolean isIsAbsolute()
    {
        return this.isAbsolute;
    }

    public boolean isHasNull()
    {
        return this.hasNull;
    }

    public int getBitSize()
    {
        return this.bitSize;
    }

    public int getReportCount()
    {
        return this.reportCount;
    }

    public int getUnitsExp()
    {
        return this.unitsExp;
    }

    public int getUnits()
    {
        return this.units;
    }

    public int getLogicalMin()
    {
        return this.logicalMin;
    }

    public int getLogicalMax()
    {
        return this.logicalMax;
    }

    public int getPhysicalMin()
    {
        return this.physicalMin;
    }

    public int getPhysicalMax()
    {
        return this.physicalMax;
    }

    public int getUsageMin()
    {
        return this.usageMin;
    }

    public int getUsageMax()
    {
        return this.usageMax;
    }

    public int getStringMin()
    {
        return this.stringMin;
    }

    public int getStringMax()
    {
        return this.stringMax;
    }

    public int getDesignatorMin()
    {
        return this.designatorMin;
    }

    public int getDesignatorMax()
    {
        return this.designatorMax;
    }

    public int getDataIndexMin()
    {
        return this.dataIndexMin;
    }

    public int getDataIndexMax()
    {
        return this.dataIndexMax;
    }

    /**
     * Prints usageMin under the label Usage, so a range record shows only its lower bound. For
     * example, usagePage 1, reportID 2 and usageMin 48 give "UsagePage=1 ReportID=2 Usage=48".
     */
    public String toString()
    {
        String text;

        text = "UsagePage=" + this.usagePage;
        text += " ReportID=" + this.reportID;
        text += " Usage=" + this.usageMin;

        return text;
    }
}//end of class HidpValueCaps
