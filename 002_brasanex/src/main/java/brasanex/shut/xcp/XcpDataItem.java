/*
 * Base for items that turn a raw HID value into XCPData. Subclasses supply the path lookup and its
 * cache, while fillData converts values by rate according to getCode.
 */
package brasanex.shut.xcp;

import brasanex.serial.xcp.XCPData;
import brasanex.serial.xcp.XcpConstInt;
import brasanex.shut.parser.HIDData;
import brasanex.shut.parser.HIDPathData;

public abstract class XcpDataItem implements XcpConstInt {
	public static final String NO_XCPPATH2HIDPATH = " !!!!!! No XcpPath2HidPath";
	public static final int VALUE_INT = 1;
	public static final int VALUE_STRING = 2;
	
	protected int getCode;
	/**
	 * For getCode 1 this is the value that fires the alarm. Otherwise a non-negative rate
	 * multiplies and a negative one divides by its magnitude.
	 */
	private int rate;

	public XcpDataItem(int getCode, int rate) {
		this.getCode = getCode;
		this.rate = rate;
	}
	
	public abstract int getValueType();
	
	public abstract void resetHidData();
	
	public abstract HIDData getParsedHidData(HIDPathData hidPathData, int option1);
	
	public int getGetCode() { // 类型码
		return getCode;
	}
	
	protected int getRate() { // 比例码
		return rate;
	}
	
	/** 字符串 */
	public void fillData(String value, XCPData data) {
		data.varType = 5;
		data.str = value;
	}
	
	public void fillData(int value, XCPData data) {
		if (getCode == 1) { // alarm
			data.varType = 6;
			// 由 rate 确定事件值
			data.boolValue = (value == rate);
		} else {
			// getCode 22 always yields a double: 5 with rate 2 gives 10.0.
			if (getCode == 22) {
				data.varType = 3;
				if (rate >= 0)
					data.dValue = 1.0 * value * rate;
				else
					data.dValue = 1.0 * value / (-rate);
			} else {
				if (rate >= 0) {
					data.varType = 2;
					// e.g. value 5 with rate 10 gives long 50, while rate -10 gives double 0.5.
					data.lValue = value * rate;
				} else {
					// 负的 rate 为除数
					data.varType = 3;
					data.dValue = 1.0 * value / (-rate);
				}
			}
		}
	}
	
	@Override
	public String toString() { // for test
		String mes = "(";
		// Follows the same branches as fillData, so the text shows how the rate will be applied.
		if (getValueType() == VALUE_STRING) {
			mes += "String ";
		} else if (getCode == 1) {
			mes += "alarm, event value = " + rate;
		} else if (getCode == 22) {
			mes += "float, rate = " + rate;
		} else {
			if (rate >= 0)
				mes += "int, rate = " + rate;
			else
				mes += "float, rate = " + rate;
		}
		mes += ")";
		return mes;
	}
	
	abstract public String getPathMes();
}
