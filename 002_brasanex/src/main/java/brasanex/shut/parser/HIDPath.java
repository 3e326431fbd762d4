/*
 * A stack of up to eight HIDNode steps describing where a field sits in the collection tree.
 * HIDParser pushes and pops it while walking a descriptor, and HIDParserListener compares paths
 * with equals to match fields to entries.
 */
package brasanex.shut.parser;

import com.elneza.wp.common.core.utils.JsonUtils;

import java.util.Objects;

public class HIDPath implements ConstParser {

    public static final int MAX_HID_PATH_SIZE = 8;

    private int size;

    private HIDNode[] nodes;

    /**
     * Wraps the given array directly; size becomes its length.
     */
    public HIDPath(int pollType,HIDNode[] nodes) {
        this.size = nodes.length;
        this.nodes = nodes;
    }

    public HIDPath() {
        this.nodes = new HIDNode[MAX_HID_PATH_SIZE];
    }

    /**
     * There is no bounds check here: a ninth push on a default path throws
     * ArrayIndexOutOfBoundsException, which HIDParser avoids by checking size first.
     */
    public void pushNode(int upage, int usage) {
        this.nodes[this.size++] = new HIDNode(upage, usage);
    }

    /**
     * Returns the top node without clearing its slot; on an empty path it throws.
     */
    public HIDNode popNode() {
        return this.nodes[--this.size];
    }


    public HIDNode peekNode() {
        return this.nodes[this.size -1];
    }

    public int getSize() {
        return size;
    }

    /**
     * Zeroes the numbers of existing nodes but keeps the array slots.
     */
    public void reset(){
        this.size = 0;
        for (int i = 0; i < MAX_HID_PATH_SIZE; i++) {
            if (this.nodes[i] != null) {
                this.nodes[i].reset();
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj){
            return true;
        }else if (obj instanceof HIDPath){
            HIDPath o = (HIDPath) obj;

            if (this.size != o.size) {
                return false;
            }

            for (int i = 0; i < this.size; i++) {
                // A null node in this path is not compared, so it matches any node in the same
                // position.
                if (nodes[i] != null && !nodes[i].equals(o.nodes[i])) {
                    return false;
                }
            }
            return true;

        }else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(JsonUtils.objectToJsonString(this));
    }

    /**
     * Matches against flattened page and usage pairs: the path (0x84, 4), (0x84, 0x10) equals
     * buffer {0x84, 4, 0x84, 0x10} with bufLen 4.
     */
    public boolean equalsPath(int[] buffer, int bufLen){
        if (this.size * 2 != bufLen) {
            return false;
        }

        for (int i = 0; i < this.size; i++) {
            HIDNode node = nodes[i];
            if (node.getUpage() != buffer[i * 2] || node.getUsage() != buffer[i * 2 + 1]) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("size=");
        str.append(size);

        for (int i = 0; i < size; i++) {
            str.append(".");
            str.append(nodes[i].toString());
        }

        return str.toString();
    }
}
