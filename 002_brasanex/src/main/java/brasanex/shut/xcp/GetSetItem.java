/*
 * Data item backed by one or more XCP paths. Each path is resolved to parsed HID data on first use
 * and cached until resetHidData clears the searched flags. getParsedHidData chooses the path from
 * option1, and getPathMes lists every path with its HID paths.
 */
package brasanex.shut.xcp;

import brasanex.shut.parser.HIDData;
import brasanex.shut.parser.HIDPathData;

public class GetSetItem extends XcpDataItem {
	private int itemType;
	private int valueType;

	boolean firstAll; // 是否带全输出范围
	private String[] xcpPaths;
	/**
	 * One flag and one cached result per entry of xcpPaths, at the same index.
	 */
	private boolean[] searcheds;
	private HIDData[] hdatas;

	public GetSetItem(int getCode, int valueType, String[] xcpPaths, int rate, boolean firstAll) {
		super(getCode, rate);
		this.valueType = valueType;
		this.firstAll = firstAll;
		this.xcpPaths = xcpPaths;
		int len = xcpPaths.length;
		searcheds = new boolean[len];
		hdatas = new HIDData[len];
	}
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}
	
	@Override
	public int getValueType() {
		return valueType;
	}
	
	@Override
	public HIDData getParsedHidData(HIDPathData hidPathData, int option1) {
		// firstAll 时 255(All) 取 0，其余取原值；否则减 1，且不小于 0
		int index = 0;

		// With one path the index stays 0 whatever option1 is. With several paths and firstAll,
		// 255 maps to 0 and others map directly (2 gives 2). Without firstAll, option1 3 gives
		// index 2 and 0 gives 0.
		if (hdatas.length > 1) { // hdatas.length == xcpPaths.length
			if (firstAll) {
				if (option1 == 255)
					index = 0;
				else
					index = option1;
			} else {
				index = (option1 - 1);
				if (index < 0) // index不能小于0
					index = 0;
			}
		}
		// An index past the last path, e.g. option1 5 with three paths, returns null.
		if (index >= hdatas.length) // index不能越界
			return null;

		if (!searcheds[index]) { // 判定无效
			// The flag is set even when the lookup returns null, so a missing mapping is not
			// looked up again until resetHidData.
			searcheds[index] = true;
			hdatas[index] = XcpPath2HidPath.getParsedHidData(hidPathData, xcpPaths[index]);
		}
		return hdatas[index];
	}

	@Override
	public void resetHidData() {
		for (int i = 0; i < searcheds.length; i++)
			searcheds[i] = false;
	}
	
	@Override
	public String getPathMes() {
		// itemType stays 0 unless setItemType was called first.
		String mes = XcpApiMessage.getMes(itemType, getCode) + " " + toString() + "\n";
		for (int i = 0; i < xcpPaths.length; i++) {
			if (firstAll && i == 0)
				mes += "  All: ";
			mes += "  " + xcpPaths[i] + " = ";
			String[] paths = XcpPath2HidPath.getHidPaths(xcpPaths[i]);
			if (paths != null && paths.length != 0) {
				for (int j = 0; j < paths.length; j++) {
					if (j > 0)
						mes += ", ";
					mes += paths[j];
				}
			} else { // No XcpPath2HidPath
				mes += NO_XCPPATH2HIDPATH;
			}
			if (i < xcpPaths.length - 1)
				mes += "\n";
		}
		return mes;
	}
}
