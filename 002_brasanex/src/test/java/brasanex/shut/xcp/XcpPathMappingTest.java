/*
 * Checks how an XCP path key becomes parsed HID data. Each key lists alternative HID paths, and
 * the lookup returns the first one marked parsed, or null when none is. Items with several keys
 * choose one by the option, and two tables map HID constants to keys and to XCP codes.
 */
package brasanex.shut.xcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import brasanex.hid.HidConst2XcpConst;
import brasanex.hid.HidConst2XcpPath;
import brasanex.shut.parser.HIDData;
import brasanex.shut.parser.HIDPathData;

/** XCP item -> HID path: first parsed alternative, outlet index per option, HID constants. */
class XcpPathMappingTest {

	/**
	 * getHIDData returns an entry even on a fresh map, and only marking the entry parsed lets the
	 * lookups return it.
	 */
	private static HIDData parsed(HIDPathData paths, String key) {
		HIDData data = paths.getHIDData(key);
		data.setParsed(true);
		return data;
	}

	@Test
	void firstParsedAlternativeIsTaken() {
		HIDPathData paths = new HIDPathData();
		assertNull(XcpPath2HidPath.getParsedHidData(paths, "XCPHID_PHASEA_INPUTVOLTS"));
		HIDData input = parsed(paths, "PowerConverter.Input.Voltage");		// second alternative
		assertSame(input, XcpPath2HidPath.getParsedHidData(paths, "XCPHID_PHASEA_INPUTVOLTS"));
		assertNull(XcpPath2HidPath.getParsedHidData(paths, "NO_SUCH_PATH"));

		assertEquals("XCPHID_PHASEA_INPUTVOLTS", HidConst2XcpPath.getXcpPathKey(95));
		assertEquals(45, HidConst2XcpConst.getXcpConst(62));
		// A result of -1 means that HID constant 95 has no XCP code.
		assertEquals(-1, HidConst2XcpConst.getXcpConst(95));
	}

	@Test
	void optionSelectsTheOutlet() {
		HIDPathData paths = new HIDPathData();
		HIDData all = parsed(paths, "PowerSummary.DelayBeforeShutdown");
		HIDData outlet1 = parsed(paths, "OutletSystem.Outlet[2].DelayBeforeShutdown_MGE");
		String[] xcpPaths = { "XCPHID_DELAYBEFORESHUTDOWN", "XCPMGE_OUTLET1_DLYBFSHUTDOWN" };

		// With the last flag true, option 255 or 0 picks the first key and option n picks key n,
		// so option 2 runs past the two keys and gives null.
		GetSetItem firstAll = new GetSetItem(103, 1, xcpPaths, 1, true);	// 255 and 0: all, n: outlet n
		assertSame(all, firstAll.getParsedHidData(paths, 255));
		assertSame(all, firstAll.getParsedHidData(paths, 0));
		assertSame(outlet1, firstAll.getParsedHidData(paths, 1));
		assertNull(firstAll.getParsedHidData(paths, 2));

		// With the flag false, option n picks key n - 1, and option 0 is held at the first key.
		GetSetItem outlets = new GetSetItem(31, 1, xcpPaths, 1, false);	// n: entry n-1, not below 0
		assertSame(all, outlets.getParsedHidData(paths, 0));
		assertSame(all, outlets.getParsedHidData(paths, 1));
		assertSame(outlet1, outlets.getParsedHidData(paths, 2));
	}
}
