/*
 * Checks how HIDData scales a raw value into tenths using its unit, exponent and ranges. It also
 * checks how XCP items turn a raw value into XCPData, either by their rate or by a fixed mapping.
 * The helper builds one HIDData from the given unit, exponent, logical maximum, physical maximum
 * and value, and returns getScaledValue.
 */
package brasanex.shut.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import brasanex.serial.xcp.XCPData;
import brasanex.shut.xcp.AlarmItemDelayCommand;
import brasanex.shut.xcp.GetItemOutputState;
import brasanex.shut.xcp.GetItemTestResult;
import brasanex.shut.xcp.GetSetItem;
import brasanex.shut.xcp.MeterAlarmItem;

/** Scaling of device values: HID units and exponents (tenths), XCP rates and mappings. */
class ScalingTest {

	private static int scaled(int unit, int exp, int logMax, int phyMax, int value) {
		HIDData data = new HIDData();
		data.setUnit(unit);
		data.setUnitExp((byte) exp);
		data.setLogMax(logMax);
		data.setPhyMax(phyMax);
		data.setValue(value);
		return data.getScaledValue();
	}

	@Test
	void hidUnitsScaleToTenths() {
		assertEquals(2300, scaled(0xF0D121, 7, 32767, 0, 230));	// volts, exponent 7 = 10^0
		// A physical maximum of half the logical one halves the value, so 460 becomes 230 V, which
		// is 2300 in tenths.
		assertEquals(2300, scaled(0xF0D121, 7, 1000, 500, 460));	// physical range half the logical one
		assertEquals(500, scaled(0xF001, -1, 32767, 0, 500));		// 0.1 Hz
		assertEquals(248, scaled(0x10001, 0, 32767, 0, 298));		// kelvin to celsius
		// A raw zero stays 0 rather than becoming a negative temperature.
		assertEquals(0, scaled(0x10001, 0, 32767, 0, 0));
		assertEquals(35, scaled(0, 0, 100, 0, 35));				// no unit: as read
	}

	@Test
	void xcpRatesAndMappings() throws Exception {
		XCPData data = new XCPData();
		// A negative rate divides and gives a float, so 500 / 10 = 50.0, while a rate of 1 below
		// keeps the long value.
		new GetSetItem(16, 1, new String[] { "XCPHID_INPUTFREQUENCY" }, -10, false).fillData(500, data);
		assertEquals(XCPData.PW_FLOAT_TYPE, data.varType);
		assertEquals(50.0, data.getDoubleValue());
		new GetSetItem(17, 1, new String[] { "XCPHID_PHASEA_INPUTVOLTS" }, 1, false).fillData(230, data);
		assertEquals(230, data.getLongValue());
		// The rate of -3600 divides 7200 by 3600, giving 2.0.
		new MeterAlarmItem(22, 109, "XCPHID_OUTPUT_KWHOUR", -3600).fillData(7200, data);
		assertEquals(2.0, data.getDoubleValue());
		new MeterAlarmItem(1, 500, "XCPHID_UPS_OFF", 0).fillData(0, data);	// alarm when the value equals the rate
		assertTrue(data.getBooleanValue());
		// A delay of -1 gives no alarm.
		new AlarmItemDelayCommand(173, "XCPHID_DELAYBEFORESHUTDOWN").fillData(-1, data);
		assertFalse(data.getBooleanValue());
		new GetItemOutputState(31, 1, new String[0], 1, false).fillData(0, data);
		assertEquals(2, data.lValue);
		// A raw test result of 5 maps to 1, which SerialShutTest reads as a test in progress.
		new GetItemTestResult(4, 1, new String[0], 1, false).fillData(5, data);
		assertEquals(1, data.lValue);
	}
}
