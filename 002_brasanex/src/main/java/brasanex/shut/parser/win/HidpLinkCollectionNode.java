package brasanex.shut.parser.win;

/*
 typedef struct __HidP_LinkCollectionNode{
  USAGE   LinkUsage;              // An indication of the function of this item.
  USAGE   LinkUsagePage;          // Optionally, the UsagePage associated with LinkUsage.
  USHORT  Parent;                 // The parent link collection. Zero means 'root'.
  USHORT  NumberOfChildren;       // The number of children this node has.
  USHORT  NextSibling;            // What node offset do I branch to next?
  USHORT  FirstChild;             // The array (offset) index of my first child.
  ULONG   CollectionType    :8;
  ULONG   IsAlias           :1;
  ULONG   Reserved1         :23;
  PVOID   UserContext;
} HIDP_LINK_COLLECTION_NODE, *PHIDP_LINK_COLLECTION_NODE;
*/
public class HidpLinkCollectionNode extends WinParser
{
    public static final int SIZE = 20;
    private static final int[] ITEM_SIZE = {2, 2, 
                                            2, 2,
                                            2, 2,
                                            4, 4
    };
    private int linkUsage;
    private int linkUsagePage;
    private int parent;
    private int numberOfChildren;
    private int nextSibling;
    private int firstChild;
    private int collectionType;
    private boolean isAlias;
    private long userContext;

    /**
     * getSize
     * get the size of items in WIN structure.
     *
     * @return int
     */
    public int getSize()
    {
        return HidpLinkCollectionNode.SIZE;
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

    public void setValue(final int index, final int value)
    {
        switch (index)
        {
        case 0:
            this.linkUsage = value;
            break;
        case 1:
            this.linkUsagePage = value;
            break;
        case 2:
            this.parent = value;
            break;
        case 3:
            this.numberOfChildren = value;
            break;
        case 4:
            this.nextSibling = value;
            break;
        case 5:
            this.firstChild = value;
            break;
        case 6:
            this.collectionType = value & 0xff;
            this.isAlias = toBoolean((value >> 8) & 0x01);
            break;
        case 7:
            this.userContext = value;
            break;
        }

    }

    public int getLinkUsage(){
        return this.linkUsage;
    }

    public int getLinkUsagePage(){
        return this.linkUsagePage;
    }
    
    public int getParent(){
        return this.parent;
    }

    public int getNumberOfChildren(){
        return this.numberOfChildren;
    }

    public int getNextSibling(){
        return this.nextSibling;
    }

    public int getFirstChild(){
        return this.firstChild;
    }

    public int getCollectionType(){
        return this.collectionType;
    }

    public boolean isIsAlias(){
        return this.isAlias;
    }

    public long getUserContext(){
        return this.userContext;
    }
}//end of class HidpLinkCollectionNode
