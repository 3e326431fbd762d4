/*
 * Turns an item type and a code into a label of the form NAME(code) for messages. Three maps from
 * value to constant name are built once, when the class loads, by reflection over the public int
 * fields that carry a given prefix. getMes uses the set map or the meter map for those two types,
 * names every alarm ALARM, and uses the get map for any other type. With no match it falls back to
 * UNKNOWN, so code 999 gives UNKNOWN(999).
 */
package brasanex.shut.xcp;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import brasanex.serial.xcp.XCPConstMeter;
import brasanex.serial.xcp.XcpConstInt;

/** Names of XCP codes for the item map's messages; item types as XcpDataItemMap sets them. */
public final class XcpApiMessage {
	public static final int TYPE_GET = 0;
	public static final int TYPE_SET = 3;
	public static final int TYPE_ALARM = 4;
	public static final int TYPE_METER = 5;

	private static final Map<Integer, String> GET_NAMES = names(XcpConstInt.class, "XCPGET_");
	private static final Map<Integer, String> SET_NAMES = names(XcpConstInt.class, "XCPSET_");
	private static final Map<Integer, String> METER_NAMES = names(XCPConstMeter.class, "MID_");

	private XcpApiMessage() {
	}

	public static String getMes(int itemType, int code) {
		String name;
		if (itemType == TYPE_SET) {
			name = SET_NAMES.get(code);
		} else if (itemType == TYPE_ALARM) {
			name = "ALARM";
		} else if (itemType == TYPE_METER) {
			name = METER_NAMES.get(code);
		} else {
			name = GET_NAMES.get(code);
		}
		return (name != null ? name : "UNKNOWN") + "(" + code + ")";
	}

	private static Map<Integer, String> names(Class<?> constants, String prefix) {
		Map<Integer, String> map = new HashMap<>();
		for (Field f : constants.getFields()) {
			if (f.getName().startsWith(prefix) && f.getType() == int.class) {
				try {
					// When two fields share a value, the name kept is that of whichever field
					// getFields returns first.
					map.putIfAbsent(f.getInt(null), f.getName());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return map;
	}
}
