/*
 * A usage page and usage pair with an optional label, used as one step of a HIDPath. Equality
 * compares page and usage only, so a labelled constant equals an unlabelled node the parser builds
 * with the same numbers.
 */
package brasanex.shut.parser;

import com.elneza.wp.common.core.utils.JsonUtils;

import java.util.Objects;

import brasanex.shut.imp.ShutTool;

/**
 * <pre>
 *    item 元结构
 * </pre>
 *
 */
public class HIDNode {

    private int upage;

    private int usage;

    private String descript;


    public HIDNode(int upage, int usage) {
        this.upage = upage;
        this.usage = usage;
    }

    public HIDNode(int upage, int usage, String descript) {
        this.upage = upage;
        this.usage = usage;
        this.descript = descript;
    }


    /**
     * Keeps the label; only the numbers are cleared, which lets HIDParser reuse its usage nodes in
     * place.
     */
    public void reset() {
        upage = 0;
        usage = 0;
    }

    public int getUpage() {
        return upage;
    }

    public void setUpage(int upage) {
        this.upage = upage;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }


    @Override
    public String toString() {
        if (descript != null) {
            return descript;
        }
        
        // Without a label, the two ShutTool.fourHexString renderings are joined with no separator.
        return "" + ShutTool.fourHexString(upage) + "" + ShutTool.fourHexString(usage);
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        } else if (obj instanceof HIDNode) {
            HIDNode o = (HIDNode) obj;


            return this.upage == o.upage && this.usage == o.usage;

        } else {
            return false;
        }

    }

    @Override
    public int hashCode() {
        // Hashes the JSON text that JsonUtils produces for this object.
        return Objects.hash(JsonUtils.objectToJsonString(this));
    }

}
