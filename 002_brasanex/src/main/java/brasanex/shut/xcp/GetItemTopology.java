/*
 * Passes a raw topology value through as an integer, except that 1 becomes 32; e.g. 4 stays 4.
 */
package brasanex.shut.xcp;

import brasanex.serial.xcp.XCPData;

public class GetItemTopology extends GetSetItem {

	public GetItemTopology(int getCode, int valueType, String[] xcpPaths, int rate, boolean firstAll) {
		super(getCode, valueType, xcpPaths, rate, firstAll);
	}

	@Override
	public void fillData(int value, XCPData data) {
		data.varType = 2;
		if (value == 1) // 映射为32
			data.lValue = 32L;
		else // 其余原样返回
			data.lValue = value;
	}
}
