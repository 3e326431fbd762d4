/*
 * Holds one native device handle from WinLibUsb and exposes it through HidApi. openOneDevice
 * closes any earlier handle, creates a new one and connects; close disconnects and resets it.
 * Value, string and expiry calls pass the stored handle on, and each returns 7 (false for
 * expiredAllData) without calling the library when no handle is held.
 */
package brasanex.shut.winusb;

import brasanex.hid.HidApi;
import brasanex.lib.WinLibUsb;
import brasanex.serial.xcp.XCPData;
import brasanex.serial.xcp.XCPDeviceData;
import brasanex.serial.xcp.XcpConstError;

public class WinHidDevice extends WinLibUsb implements HidApi, XcpConstError {
	/**
	 * Zero means no handle is held; isOpen and the guards compare against it.
	 */
	private static final long HANDLE_INVALID = 0;
	private long handle;

	public boolean isOpen() {
		return handle != HANDLE_INVALID;
	}

	@Override
	public int close() {
		int result = 0;
 		if (handle != HANDLE_INVALID) {
 			// The handle is cleared even when disconnect reports an error, so a second close
 			// returns 0 without calling the library.
 			result = super.disconnect(handle);
 			handle = HANDLE_INVALID;
 		}
 		return result;
	}
	
	public int getValue(int winIndex, XCPData data) { // 取值
		if (handle == HANDLE_INVALID)
			return 7;
		return super.getValue(handle, winIndex, data);
	}
 	public int setValue(int winIndex, int value) { // 设置值
 		if (handle == HANDLE_INVALID)
			return 7;
 		return super.setValue(handle, winIndex, value);
	}
	public int getString(int strIndex, byte[] buffer, int bufLen) { // 取DevStr字符串
		if (handle == HANDLE_INVALID)
			return 7;
	    return super.getString(handle, strIndex, buffer, bufLen);
	}

	/** 实现 HidApi 接口 */
	@Override
	public int findAllUsb(XCPDeviceData[] deviceDatas, int size, short[] matchers) {
 		// The count passed is half the array length by integer division, e.g. 6 entries give 3 and
 		// 7 entries also give 3.
 		return super.findUsb(deviceDatas, size, matchers, matchers.length/2);
	}

	@Override
	public int openOneDevice(int vendorId, int deviceIndex, String serialNumber) {
		this.close();
		// Returns 7 only when createHandle yields 0; otherwise the handle is kept whatever connect
		// returns.
		this.handle = this.createHandle();
		if (this.handle == HANDLE_INVALID)
			return 7;
		return connect(vendorId, deviceIndex, serialNumber, this.handle);
	}

	@Override
	public boolean expiredAllData() {
		if (handle == HANDLE_INVALID)
			return false;
		return super.expiredAllData(handle);
	}

	@Override
	public int getIntValue(int id, XCPData data) {
		if (handle == HANDLE_INVALID)
			return 7;
		// varType is fixed to 2 before the read, whereas getValue leaves data as passed.
		data.varType = 2; // 固定值
		return getValue(handle, id, data);
	}

	@Override
	public int setIntValue(int id, int value) {
		if (handle == HANDLE_INVALID)
			return 7;
		return setValue(handle, id, value);
	}

	@Override
	public int getDelay() {
		return super.getDelay();
	}

	@Override
	public void setDelay(int delay) {
		super.setDelay(delay);
	}
}
