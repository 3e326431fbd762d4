/*
 * Data item tied to a single XCP path. Its parsed HID data is looked up once and cached until
 * resetHidData. getPathMes describes the path and its HID mapping, and values are always reported
 * as integers.
 */
package brasanex.shut.xcp;

import brasanex.shut.parser.HIDData;
import brasanex.shut.parser.HIDPathData;

/** 单个 xcpPath 的数据项 */
public class MeterAlarmItem extends XcpDataItem {
	private int option1;
	private String xcpPath;
	private boolean searched;
	private HIDData hdata;

	public MeterAlarmItem(int getCode, int option1, String xcpPath) {
		// Default rate 1: the base fillData then scales by 1, or for getCode 1 fires when the
		// value equals 1.
		this(getCode, option1, xcpPath, 1);
	}

	public MeterAlarmItem(int getCode, int option1, String xcpPath, int rate) {
		super(getCode, rate);
		this.option1 = option1;
		this.xcpPath = xcpPath;
	}
	
	@Override  
	public int getValueType() {
		return VALUE_INT;
	}

	private int itemType;
	void setItemType(int itemType) {
		this.itemType = itemType;
	}
	
	@Override
	public HIDData getParsedHidData(HIDPathData hidPathData, int option1) {
		// 只有一个路径，不用输出口号
		if (!searched) { // 判定无效
			// The flag is set before the lookup, so a null result is cached as well.
			searched = true;
			hdata = XcpPath2HidPath.getParsedHidData(hidPathData, xcpPath);
		}
		return hdata;
	}

	@Override
	public void resetHidData() {
		searched = false;
	}

	@Override
	public String getPathMes() {
		// The message is keyed by option1, where GetSetItem uses getCode.
		String mes = XcpApiMessage.getMes(itemType, option1) + " " + toString() + "\n";
		mes += "  " + xcpPath + " = ";
		String[] paths = XcpPath2HidPath.getHidPaths(xcpPath);
		if (paths != null && paths.length != 0) {
			for (int j = 0; j < paths.length; j++) {
				if (j > 0)
					mes += ", ";
				mes += paths[j];
			}
		} else { // "No XcpPath2HidPath";
			mes += NO_XCPPATH2HIDPATH;
		}
		return mes;
	}
}
