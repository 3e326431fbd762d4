/*
 * Implements HidApi by forwarding each call to one XcpShutDevice created with "USB" and returning
 * its results unchanged; delay is the one exception and is not kept.
 */
package brasanex.hid;

import brasanex.serial.xcp.XCPData;
import brasanex.serial.xcp.XCPDeviceData;
import brasanex.serial.xcp.XcpConstError;
import brasanex.shut.xcp.XcpShutDevice;

public class LinuxHidDevice implements HidApi, XcpConstError {

	/**
	 * Built with the adapter and shared by all calls, so every method acts on the same device.
	 */
	private XcpShutDevice device = new XcpShutDevice("USB");

	public LinuxHidDevice() {
	}

	@Override
	public int findAllUsb(XCPDeviceData[] deviceDatas, int length, short[] vids) {
		return device.findAllUsb(deviceDatas, length, vids);
	}
	
	@Override
	public int openOneDevice(final int vendorId, final int deviceIndex, final String serialNumber) {
		// Opening is done as a search by vendor, index and serial number.
		return device.searchOneUsb(vendorId, deviceIndex, serialNumber);
	}

	@Override
	public boolean expiredAllData() {
		return device.expiredAll();
	}

	@Override
	public int getIntValue(final int macro, XCPData data) {
		return device.i_Get(macro, data);
	}

	@Override
	public int setIntValue(final int macro, final int value) {
		return device.i_Set(macro, value);
	}

	@Override
	public int close() {
	    return device.close();
	}

	@Override
	public int getDelay() {
		// setDelay stores nothing, so this is always zero.
		return 0;
	}

	@Override
	public void setDelay(int millis) {}

}
