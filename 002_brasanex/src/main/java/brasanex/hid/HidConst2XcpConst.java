/*
 * Holds a fixed table of five int pairs, filled once at class load; getXcpConst looks a key up, so
 * 135 gives 12 and an absent key such as 95 gives -1.
 */
package brasanex.hid;

import java.util.HashMap;
import java.util.Map;

import brasanex.shut.xcp.ConstXcpPath;

public class HidConst2XcpConst implements HidConstInt, ConstXcpPath {

	// HID常量 -> XCP常量
	private static Map constData = new HashMap();

	static {
		addItem(135, 12);
		addItem(62, 45);
		addItem(63, 43);
		addItem(60, 69);
		addItem(61, 94);
	}

	public static int getXcpConst(int hidConst) {
		Object xcpConst = constData.get(hidConst);
		if (xcpConst != null) {
			return ((Integer) xcpConst).intValue();
		} else
			return -1;
	}

	private static void addItem(int hidConst, int xcpConst) {
		constData.put(hidConst, xcpConst);
	}
}
