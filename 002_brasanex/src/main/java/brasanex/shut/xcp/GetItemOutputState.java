/*
 * Maps a raw output-state value to an XCP integer: 0 becomes 2, and any other value becomes 1
 * (e.g. 5 gives 1).
 */
package brasanex.shut.xcp;

import brasanex.serial.xcp.XCPData;

public class GetItemOutputState extends GetSetItem {

	public GetItemOutputState(int getCode, int valueType, String[] xcpPaths, int rate, boolean firstAll) {
		super(getCode, valueType, xcpPaths, rate, firstAll);
	}

	@Override
	public void fillData(int value, XCPData data) {
		data.varType = 2;
		if (value == 0) // 将hid中的0映射为XCP中的2
			data.lValue = 2L;
		else // 其余为1
			data.lValue = 1L;
	}
}
