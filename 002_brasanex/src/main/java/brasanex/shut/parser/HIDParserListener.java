/*
 * Fills HIDPathData from the parse: for each 0xB0 field HIDParser reports, every not-yet-parsed
 * entry whose path equals the parser's current path gets the field's descriptor details and is
 * stored back under its key.
 */
package brasanex.shut.parser;

import java.util.Set;

public class HIDParserListener implements ConstNode, ConstParser {

    private HIDPathData pathData;

    public HIDParserListener(HIDPathData pathData) {
        this.pathData = pathData;
    }

    public void parsedHIDData(HIDParser parser) {
        HIDData pdata = parser.getData();

        if (pdata.getType() == 0xB0) {//从设备获取数据
            Set<String> keys = pathData.getKeys();

            for (String key : keys) {
                HIDData hdata = pathData.getHIDData(key);

                // Once parsed, an entry ignores later fields with the same path.
                if (!hdata.getParsed() && hdata.getPath().equals(pdata.getPath())) {

                    hdata.copyParsed(pdata);

                    pathData.put(key, hdata);
                }
            }
        }

    }
}
