/*
 * Splits one buffer into a HidpCaps header, a run of feature value-cap records and a run of
 * link-collection nodes, checking the length before each stage. Records are appended to two lists
 * that persist across calls until reset empties them. A successful parse then notifies the
 * registered listener with this parser.
 */
package brasanex.shut.parser.win;

import java.util.ArrayList;

import brasanex.shut.parser.HIDParser;
import brasanex.shut.parser.HIDParserListener;

public class WinHIDParser extends HIDParser {
	private HidpCaps cap;
	private ArrayList valueCaps = new ArrayList();
	private ArrayList CollectionNodes = new ArrayList();

	// return true if everything is okay otherwise return false
	public boolean parse(final byte[] reportDesc){
		int pos = 0;
		if(HidpCaps.size > reportDesc.length){
			return false;
		}
		byte[] capBuf = new byte[HidpCaps.size];
		System.arraycopy(reportDesc, 0, capBuf, 0, HidpCaps.size);
        this.cap = new HidpCaps();
        this.cap.parse(capBuf);

		// Bytes needed for the header plus both runs. With 2 value caps and 3 nodes this is 64 +
		// 2*72 + 3*20 = 268, and a shorter buffer returns false before any record is read.
		int totalSize = HidpCaps.size + HidpValueCaps.SIZE *this.cap.getNumberFeatureValueCaps() + HidpLinkCollectionNode.SIZE * this.cap.getNumberLinkCollectionNodes();
		if(totalSize > reportDesc.length){
			return false;
		}
		pos = HidpCaps.size;

		// One scratch buffer is reused for every record. Each record copies its items into int
		// fields during parse, so overwriting the buffer on the next pass leaves earlier entries
		// unchanged.
		byte[] valueBuf = new byte[HidpValueCaps.SIZE];
        for(int i=0; i<this.cap.getNumberFeatureValueCaps(); i++){
                HidpValueCaps	valueCap = new HidpValueCaps();
                System.arraycopy(reportDesc, pos, valueBuf, 0, HidpValueCaps.SIZE);
            valueCap.parse(valueBuf);
            this.valueCaps.add(valueCap);
            pos+=HidpValueCaps.SIZE;
        }
		byte[] collectionBuf = new byte[HidpLinkCollectionNode.SIZE];
        for(int i=0; i<this.cap.getNumberLinkCollectionNodes(); i++){
			HidpLinkCollectionNode collection = new HidpLinkCollectionNode();
			System.arraycopy(reportDesc, pos, collectionBuf, 0, HidpLinkCollectionNode.SIZE);
            collection.parse(collectionBuf);
            this.CollectionNodes.add(collection);
            pos+=HidpLinkCollectionNode.SIZE;
		}

        // Called only after both runs are stored, so the listener sees complete lists.
        setHIDPath();
        return true;
    }


    public void reset(){
        this.valueCaps.clear();
        this.CollectionNodes.clear();
        super.reset();
    }

    private void setHIDPath(){
        HIDParserListener listener;

        listener = this.getListener();
        if((listener != null)){
            listener.parsedHIDData(this);
        }
    }
    
    public HidpCaps getCap(){
        return this.cap;
    }

    public ArrayList getValueCaps(){
        return this.valueCaps;
    }

    public ArrayList getCollectionNodes(){
        return this.CollectionNodes;
    }

}//end of class WinHIDParser
