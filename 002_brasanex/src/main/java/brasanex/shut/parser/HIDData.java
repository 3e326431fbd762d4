/*
 * Holds what is known about one field of a HID report: report id, bit offset and bit size,
 * main-item type and attribute, unit and unit exponent, logical and physical ranges, and the last
 * value read or written. HIDParser fills one shared instance while walking a descriptor;
 * HIDParserListener copies those details into path-matched entries through copyParsed, Report
 * reads and writes value using offset and size, and getScaledValue turns value into a
 * unit-adjusted integer.
 */
package brasanex.shut.parser;

/**
 * <pre>
 *     HIDData 解析的单个项目
 * </pre>
 *
 */
public class HIDData implements ConstDescriptor {

    private int value;

    private HIDPath path;

    private int reportId;

    /**
     * Bit position of the field counted from the first byte after the report id; Report adds 8 to
     * skip that byte.
     */
    private int offset;

    /**
     * Field width in bits.
     */
    private int size;

    /**
     * Main-item tag as masked by HIDParser: 0x80, 0x90 or 0xB0.
     */
    private int type;

    private int attribute;

    private int unit;

    /**
     * Signed power-of-ten exponent; HIDParser stores raw values above 7 already sign-extended.
     */
    private byte unitExp;

    private int logMin;

    private int logMax;

    private int phyMin;

    private int phyMax;

    /**
     * Set by copyParsed once a descriptor match has filled this entry; HIDParserListener skips
     * entries where it is true.
     */
    private boolean parsed;

    private int winIndex = -1;

    public HIDData(HIDPath path) {
        this.path = path;
    }

    public HIDData() {
        this.path = new HIDPath();
    }

    public int getWinIndex() {
        return winIndex;
    }

    public void setWinIndex(int winIndex) {
        this.winIndex = winIndex;
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    @Override
    public String toString() {
        return "reportId=" + reportId
                + ",type=" + type
                + ",attribute=" + attribute
                + ",dSize=" + size
                + ",dOffset=" + offset
                + ",path:" + path.toString();

    }


    public boolean getParsed() {
        return parsed;
    }

    /**
     * Copies every descriptor field from temp but keeps this object's value, path and winIndex,
     * then marks it parsed so later matches leave it alone.
     */
    public void copyParsed(HIDData temp) {
        this.reportId = temp.reportId;
        this.offset = temp.offset;
        this.size = temp.size;
        this.type = temp.type;
        this.attribute = temp.attribute;
        this.unit = temp.unit;
        this.unitExp = temp.unitExp;
        this.logMin = temp.logMin;
        this.logMax = temp.logMax;
        this.phyMin = temp.phyMin;
        this.phyMax = temp.phyMax;
        this.parsed = true;
    }

    /**
     * Clears value and all descriptor fields; path and winIndex are kept.
     */
    public void reset() {
        value = 0;

        reportId = 0;

        offset = 0;

        size = 0;

        type = 0;

        attribute = 0;

        unit = 0;

        unitExp = 0;

        logMin = 0;

        logMax = 0;

        phyMin = 0;

        phyMax = 0;

        this.parsed = false;

    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public HIDPath getPath() {
        return path;
    }

    public void setPath(HIDPath path) {
        this.path = path;
    }

    public int getReportId() {
        return reportId;
    }

    public void setReportId(int reportId) {
        this.reportId = reportId;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAttribute() {
        return attribute;
    }

    public void setAttribute(int attribute) {
        this.attribute = attribute;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public byte getUnitExp() {
        return unitExp;
    }

    public void setUnitExp(byte unitExp) {
        this.unitExp = unitExp;
    }

    public int getLogMin() {
        return logMin;
    }

    public void setLogMin(int logMin) {
        this.logMin = logMin;
    }

    public int getLogMax() {
        return logMax;
    }

    public void setLogMax(int logMax) {
        this.logMax = logMax;
    }

    public int getPhyMin() {
        return phyMin;
    }

    public void setPhyMin(int phyMin) {
        this.phyMin = phyMin;
    }

    public int getPhyMax() {
        return phyMax;
    }

    public void setPhyMax(int phyMax) {
        this.phyMax = phyMax;
    }

    /**
     * Returns value unchanged unless unit is one of four codes. For those, the result is value
     * times the physical span over the logical span, times ten to the corrected exponent, in
     * tenths. Example: unit 0x100001, exponent 0, logical 0..255, physical 0..0 so the logical
     * bounds are used, and value 120 gives 255 * 120 / 255 = 120.0, returned as 1200.
     */
    public int getScaledValue() {

        if ((unit != 0xF0D121)
                && (unit != 0x100001)
                && (unit != 0xF001)
                && (unit != 0x10001)) {
            return value;
        }

        double fValue = 0;
        int lPhysMin;

        // A physical bound of zero is taken as unset and replaced by the matching logical bound.
        if (phyMin == 0) {
            lPhysMin = logMin;
        } else {
            lPhysMin = phyMin;
        }

        int lPhysMax;

        if (phyMax == 0) {
            lPhysMax = logMax;
        } else {
            lPhysMax = phyMax;
        }

        int iExponent = getHidCorrectExponent();
        int lLogicalRange = (logMax - logMin);
        
        // making sure not to divide by zero
        if ((lLogicalRange != 0) && (value != 0)) {
            double fScalar = Math.pow(10.0, iExponent);
            fValue = (lPhysMax - lPhysMin) * fScalar * value / lLogicalRange;

            // Kelvin to Celsius
            if (unit == 0x10001) {
                fValue = (fValue  - 273.16);
            }
        }     
              
        // The cast truncates toward zero, so 12.37 becomes 123.
        return (int)(fValue * 10);
    }


    /**
     * Turns unitExp into a signed power of ten. A raw 4-bit value from 8 to 15 maps to -8 to -1,
     * so 0x0E gives -(16 - 14) = -2, while values already negative pass through. Units 0xD121 and
     * 0xF0D121 then lose another 7; every other unit is left unchanged.
     */
    private int getHidCorrectExponent() {
        int iNewExponent = unitExp;

        // convert exponent to signed integer
        if (iNewExponent > 7) {
            iNewExponent = -(0x10 - iNewExponent);
        }

        switch (unit) {
            case 0xD121:
                iNewExponent = iNewExponent - 7;
                break;

            case 0xF001:
                iNewExponent = iNewExponent + 0;
                break;

            case 0x10001:
                iNewExponent = iNewExponent + 0;
                break;

            case 0x100001:
                iNewExponent = iNewExponent + 0;
                break;

            case 0x101001:
                iNewExponent = iNewExponent + 0;
                break;

            case 0xF0D121:
                iNewExponent = iNewExponent - 7;
                break;

            default:
                iNewExponent = iNewExponent + 0;
                break;

        }

        return iNewExponent;
    }



}
