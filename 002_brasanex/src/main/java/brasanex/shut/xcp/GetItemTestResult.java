/*
 * Translates raw test-result codes 1 to 7 into XCP integers, with 2 and 3 both giving 4. For any
 * other value only varType is set, and lValue keeps what data already held.
 */
package brasanex.shut.xcp;

import brasanex.serial.xcp.XCPData;

public class GetItemTestResult extends GetSetItem {

	public GetItemTestResult(int getCode, int valueType, String[] xcpPaths, int rate, boolean firstAll) {
		super(getCode, valueType, xcpPaths, rate, firstAll);
	}

	@Override
	public void fillData(int value, XCPData data) {
		data.varType = 2;
		// HID测试结果映射为XCP测试结果，未列出的值不改动
		if (value == 1)
			data.lValue = 2L;
		else if (value == 2
				|| value == 3)
			data.lValue = 4L;
		else if (value == 4)
			data.lValue = 3L;
		else if (value == 5)
			data.lValue = 1L;
		else if (value == 6)
			data.lValue = 7L;
		else if (value == 7)
			data.lValue = 5L;
	}
}
