/*
 * Decodes the fixed 64-byte capability block into named fields. The inherited WinParser.parse
 * walks getItemSizes, reads each 2-byte item little-endian and passes its index and value to
 * setValue, which stores the items it keeps. WinHIDParser reads this block first and uses its
 * link-collection and feature value-cap counts to size and walk the records that follow it.
 */
package brasanex.shut.parser.win;

/*
  from hidpi.h
  
  typedef struct _HIDP_CAPS {
    USAGE       Usage;
    USAGE       UsagePage;
    USHORT      InputReportByteLength;
    USHORT      OutputReportByteLength;
    USHORT      FeatureReportByteLength;
    USHORT      Reserved[17];

    USHORT      NumberLinkCollectionNodes;

    USHORT      NumberInputButtonCaps;
    USHORT      NumberInputValueCaps;
    USHORT      NumberInputDataIndices;

    USHORT      NumberOutputButtonCaps;
    USHORT      NumberOutputValueCaps;
    USHORT      NumberOutputDataIndices;

    USHORT      NumberFeatureButtonCaps;
    USHORT      NumberFeatureValueCaps;
    USHORT      NumberFeatureDataIndices;

} HIDP_CAPS, *PHIDP_CAPS;
*/
public class HidpCaps extends WinParser
{
    /**
     * Must equal the sum of itemSize, 32 items of 2 bytes each, because WinParser.parse returns
     * false for any buffer whose length differs from getSize.
     */
    public static final int size = 64;
    /**
     * One entry per item in buffer order, so item i starts at byte offset 2*i; index 22, for
     * example, is read from offsets 44 and 45. Because each byte is masked with 0xff before
     * shifting, every value lands between 0 and 65535.
     */
    private static final int[] itemSize = {2, 2, 2, 2,
                                           2, 2, 2, 2,
                                           2, 2, 2, 2,
                                           2, 2, 2, 2,
                                           2, 2, 2, 2,
                                           2, 2, 2, 2,
                                           2, 2, 2, 2,
                                           2, 2, 2, 2
    };

    /**
     * These fields are private and written only by setValue, so they stay 0 until parse has run.
     */
    private int Usage;
    private int UsagePage;
    private int InputReportByteLength;
    private int OutputReportByteLength;
    private int FeatureReportByteLength;
    private int NumberLinkCollectionNodes;
    private int NumberInputValueCaps;
    private int NumberInputDataIndices;
    private int NumberOutputButtonCaps;
    private int NumberOutputValueCaps;
    private int NumberOutputDataIndices;
    private int NumberFeatureButtonCaps;
    private int NumberFeatureValueCaps;
    private int NumberFeatureDataIndices;

    public int getSize(){
        return this.size;
    }
   
    public int[] getItemSizes(){
        return itemSize;
    }

    /**
     * Maps an item index to its field. Indices 5 to 21, index 23 and anything past 31 have no case
     * and fall to default, but their bytes are still consumed, since the offset in WinParser.parse
     * is driven by itemSize alone. For example, bytes 0x02 0x00 at offsets 58 and 59 are item 29
     * and set NumberFeatureButtonCaps to 2.
     */
    public void setValue(int index, int value){
        switch(index){
        case 0:
            this.Usage = value;
            break;
        case 1:
            this.UsagePage = value;
            break;
        case 2:
            this.InputReportByteLength = value;
            break;
        case 3:
            this.OutputReportByteLength = value;
            break;
        case 4:
            this.FeatureReportByteLength = value;
            
            break;
        case 22:
            // WinHIDParser multiplies this count by the 20-byte node size when it checks the
            // buffer length and again when it reads the node records.
            this.NumberLinkCollectionNodes = value;
            break;
        case 24:
            this.NumberInputValueCaps = value;
            break;
        case 25:
            this.NumberInputDataIndices = value;
            break;
        case 26:
            this.NumberOutputButtonCaps = value;
            break;
        case 27:
            this.NumberOutputValueCaps = value;
            break;
        case 28:
            this.NumberOutputDataIndices = value;
            break;
        case 29:
            this.NumberFeatureButtonCaps = value;
            break;
        case 30:
            // WinHIDParser reads this as the number of 72-byte value-cap records that directly
            // follow the 64-byte block.
            this.NumberFeatureValueCaps = value;
            break;
        case 31:
            this.NumberFeatureDataIndices = value;
            break;
        default:
            break;
        }
    }
    
    public int getUsage(){
        return this.Usage;
    }

    public int getUsagePage(){
        return this.UsagePage;
    }

    public int getInputReportByteLength(){
        return this.InputReportByteLength;
    }

    public int getOutputReportByteLength(){
        return this.OutputReportByteLength;
    }

    public int getFeatureReportByteLength(){
        return this.FeatureReportByteLength;
    }

    public int getNumberLinkCollectionNodes(){
        return this.NumberLinkCollectionNodes;
    }
    
    public int getNumberInputValueCaps(){
        return this.NumberInputValueCaps;
    }

    public int getNumberInputDataIndices(){
        return this.NumberInputDataIndices;
    }

    public int getNumberOutputButtonCaps(){
        return this.NumberOutputButtonCaps;
    }

    public int getNumberOutputValueCaps(){
        return this.NumberOutputValueCaps;
    }

    public int getNumberOutputDataIndices(){
        return this.NumberOutputDataIndices;
    }

    public int getNumberFeatureButtonCaps(){
        return this.NumberFeatureButtonCaps;
    }

    public int getNumberFeatureValueCaps(){
        return this.NumberFeatureValueCaps;
    }

    public int getNumberFeatureDataIndices(){
        return this.NumberFeatureDataIndices;
    }
}
