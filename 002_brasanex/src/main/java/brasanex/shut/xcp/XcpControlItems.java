/*
 * Carries out XCP control requests on an XcpShutDevice. i_Control dispatches a control code to a
 * handler, which writes values through setValue(id, outlet, value) and stops at the first non-zero
 * result, so earlier writes remain applied. Outlet handlers first refresh numberOutlets through
 * validOutlets and return 25 when it lies outside 1 to 4. Outlet 0 addresses all outlets, and a
 * single outlet above the count writes nothing and returns 25.
 */
package brasanex.shut.xcp;

import cn.hutool.core.thread.ThreadUtil;

import brasanex.serial.xcp.XCPData;
import brasanex.serial.xcp.XCPException;
import brasanex.serial.xcp.XcpConstError;
import brasanex.serial.xcp.XcpConstInt;

public class XcpControlItems implements XcpConstInt, XcpConstError {

	/**
	 * Added to per-outlet delays after the group setting: always in power on, and in power off
	 * only for a single outlet.
	 */
	public static final int HID_OUTLET_STAGGER_TIME = 10;
	public static final int HID_MAX_OUTLETS = 4;
	/**
	 * Test types passed in loadSeg for control code 12.
	 */
	public static final int PDC_NO_TEST = 0;
	public static final int PDC_QUICK_TEST = 1;
	public static final int PDC_DEEP_TEST = 2;
	public static final int PDC_ABORT_TEST = 3;
	private XcpShutDevice commDevice;
	/**
	 * Refreshed by validOutlets. setPowerOnDelay reads it without refreshing, so it relies on
	 * controlShedLoadPower having called validOutlets first.
	 */
	private int numberOutlets;

	public XcpControlItems(XcpShutDevice commDevice) {
		this.commDevice = commDevice;
	}
	
	/** 功能调用 */
	public int i_Control(int controlCode, int loadSeg, long powerOffDelay, long powerOnDelay) throws XCPException {
		int rcode = 0;

		// This also turns a battery test with 255 into type 0, which returns 0 with no write.
		if (loadSeg == 255) // 255 视为全部输出口
			loadSeg = 0;

		if (controlCode == 7) { // shed load
			rcode = controlShedLoadPower(loadSeg, powerOffDelay, powerOnDelay);
		} else if (controlCode == 4) { // load off
			rcode = controlLoadPowerOff(loadSeg, powerOffDelay, powerOnDelay);
		} else if (controlCode == 5) { // load on
			rcode = controlLoadPowerOn(loadSeg, powerOffDelay, powerOnDelay);
		} else if (controlCode == 12) { // battery test
			rcode = controlBatteryTest2(loadSeg, powerOffDelay, powerOnDelay);
		} else if (controlCode == 6) { // power sleep
			rcode = controlPowerSleep(loadSeg, powerOffDelay, powerOnDelay);
		} else
			return 50;
		// Every non-zero handler code, including 25, is reported as 49. Unknown control codes
		// return 50 without touching the device.
		if (rcode != 0)
			return 49;
		else
			return 0;
	}

	/** loadSegmentID 为测试类型 */
	private int controlBatteryTest2(int loadSegmentID, long type, long dummy) throws XCPException {
		int rcode = 0;
		if (PDC_NO_TEST != loadSegmentID) {
			if (PDC_QUICK_TEST == loadSegmentID ||
					PDC_DEEP_TEST == loadSegmentID ||
					PDC_ABORT_TEST == loadSegmentID) {
				rcode = commDevice.setValue(102, loadSegmentID, 0l);
			} else {
				rcode = 49;
			}
		}
		return rcode;
	}

	private boolean validOutlets() {
		numberOutlets = commDevice.getNamePlate().getNumOutlets();
		if (numberOutlets > 0 && numberOutlets <= HID_MAX_OUTLETS)
			return true;
		else
			return false;
	}

	/**
	 * Each target first gets -1 on id 103 and then its delay on id 104. The off-delay argument is
	 * ignored.
	 */
	private int controlLoadPowerOn(int loadSegmentID, long ignored, long ups_on_delay) throws XCPException {
		int rcode = 25;
		if (!validOutlets())
			return rcode;

 		long delayTime = ups_on_delay + 0;
		if (loadSegmentID == 0) {
			// 全部输出口：先清除关机延时，再设置开机延时
			rcode = commDevice.setValue(103, 0, -1l);
			if (rcode != 0)
				return rcode;
			rcode = commDevice.setValue(104, 0, delayTime);
			if (rcode != 0)
				return rcode;
		}
		// e.g. ups_on_delay 30 gives 30 on outlet 0 and 40 on each matched outlet.
		delayTime += HID_OUTLET_STAGGER_TIME;

		for (int nOutlet = 1; nOutlet <= numberOutlets; nOutlet++) {
			if (0 == loadSegmentID || nOutlet == loadSegmentID) {
				rcode = commDevice.setValue(103, nOutlet, -1l);
				if (rcode != 0)
					return rcode;
				rcode = commDevice.setValue(104, nOutlet, delayTime);
				if (rcode != 0)
					return rcode;
			}
		}
		return rcode;
	}

	/**
	 * Mirrors power on with the ids swapped: -1 on 104, then the off delay on 103. The last
	 * argument is ignored.
	 */
	private int controlLoadPowerOff(int loadSegmentID, long ups_off_delay, long timerIgnored) throws XCPException {
		int rcode = 25;
		if (!validOutlets())
			return rcode;

 		long delayTime = ups_off_delay + 0;
		if (0 == loadSegmentID) { // 全部输出口
			rcode = commDevice.setValue(104, 0, -1l);
			if (rcode != 0)
				return rcode;
			rcode = commDevice.setValue(103, 0, delayTime);
			if (rcode != 0)
				return rcode;
		}
		// With all outlets, the group and each outlet get the same delay (20 and 20). Outlet 2
		// alone gets 20 plus 10, so 30.
		if (loadSegmentID != 0)
			delayTime += HID_OUTLET_STAGGER_TIME;

		for (int nOutlet = 1; nOutlet <= numberOutlets; nOutlet++) {
			if (0 == loadSegmentID || nOutlet == loadSegmentID) {
				rcode = commDevice.setValue(104, nOutlet, -1l);
				if (rcode != 0)
					return rcode;
				rcode = commDevice.setValue(103, nOutlet, delayTime);
				if (rcode != 0)
					return rcode;
			}
		}
		return rcode;
	}

	/** 设置关机延时，开机延时为关机延时加上 type */
	private int controlShedLoadPower(int loadSegmentID, long timerParam, long type) throws XCPException {
		int rcode = 25;
		if (!validOutlets())
			return rcode;

		// A failed write here is only printed; the off-delay writes still run and overwrite rcode.
		rcode = commDevice.setValue(101, 1, 1l);
		if (rcode != 0)
			System.out.println("XCPSET_FORCEDREBOOT Error!!!!");
 		if (loadSegmentID == 0) { // 全部输出口
			rcode = commDevice.setValue(103, 0, timerParam);
			if (rcode != 0)
				return rcode;
		} else {
			for (int nOutlet = 1; nOutlet <= numberOutlets; nOutlet++) {
				if (0 == loadSegmentID || nOutlet == loadSegmentID) {
					rcode = commDevice.setValue(103, nOutlet, timerParam);
					if (rcode != 0)
						return rcode;
				}
			}
		}
		
		// The on delay counts from the off timer, e.g. timerParam 60 and type 120 give 180,
		// written to the same targets.
		rcode = setPowerOnDelay(loadSegmentID, timerParam + type);
		if (rcode != 0)
			return rcode;
		return 0;
	}

	/**
	 * Writes id 104 once on outlet 0, or on the one outlet matching loadSegmentID. An ID above
	 * numberOutlets matches nothing, so 25 is returned.
	 */
	private int setPowerOnDelay(int loadSegmentID, long value) throws XCPException {
		int rcode = 25;
		if (0 == loadSegmentID) { // 全部输出口
			rcode = commDevice.setValue(104, 0, value);
			if (rcode != 0)
				return rcode;
		} else {
			for (int nOutlet = 1; nOutlet <= numberOutlets; nOutlet++) {
				if (0 == loadSegmentID || nOutlet == loadSegmentID) {
					rcode = commDevice.setValue(104, nOutlet, value);
					if (rcode != 0)
						return rcode;
				}
			}
		}
		return rcode;
	}
	
	/** 延时参数以分钟为单位 */
	private int controlPowerSleep(int loadSegmentID, long offDelay, long onType) throws XCPException {
		int rcode = 25;
		if (!validOutlets())
			return rcode;

		// Minutes become seconds, and the on delay is counted from power off: offDelay 2 and
		// onType 3 give 120 and 300.
		offDelay = offDelay * 60; // 以秒为单位
		onType = onType * 60; // 以秒为单位
		// 开机延时从关机时刻起算，加一起后再设置
		onType = onType + offDelay;

		if (loadSegmentID == 0) { // 全部输出口
			// For all outlets, ids 105 and 101 are written before the group delays, followed by a
			// 50 ms pause. The single-outlet path writes only the two delays.
			rcode = commDevice.setValue(105, 1, 0);
			if (rcode != 0)
				return rcode;
			rcode = commDevice.setValue(101, 1, 1l);
			if (rcode != 0)
				return rcode;
			rcode = commDevice.setValue(103, 0, offDelay);
			if (rcode != 0)
				return rcode;
			rcode = commDevice.setValue(104, 0, onType);
			if (rcode != 0)
				return rcode;

				ThreadUtil.safeSleep(50);
		} else {
			for (int nOutlet = 1; nOutlet <= numberOutlets; nOutlet++) {
				if (0 == loadSegmentID || nOutlet == loadSegmentID) {
					rcode = commDevice.setValue(103, nOutlet, offDelay);
					if (rcode != 0)
						return rcode;
					rcode = commDevice.setValue(104, nOutlet, onType);
					if (rcode != 0)
						return rcode;
				}
			}
		}
		return rcode;
	}
	
	private void testlogOutputStatus() {
	}
	/**
	 * Prints one id. For id 23 it reads outlet 500 once; for other ids it reads outlets 0 to 2,
	 * appending each long value or error code. Exceptions are printed, not thrown.
	 */
	private void log_One(String title, int xcpID) {
		try {
			XCPData data = new XCPData();
			String mes = title;
			int rt;
			if (xcpID == 23) {
				rt = commDevice.getValue(xcpID, 500, 0, 0, data);
				if (rt == 0)
					mes += ": value = " + data.getLongValue();
				else
					mes += ": error=" + rt;
			} else {
				for (int i = 0; i <= 2; i++) {
					rt = commDevice.getValue(xcpID, i, 0, 0, data);
					if (rt == 0)
						mes += ", " + i + "=" + data.getLongValue();
					else
						mes += ", " + i + ": error=" + rt;
				}
			}
			System.out.println(mes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
