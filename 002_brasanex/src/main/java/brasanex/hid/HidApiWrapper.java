/*
 * Delegates every HidApi call to an implementation chosen from the operating system, holding it in
 * one field. findAllUsb and openOneDevice each close the current implementation first and then
 * create a new one, so a search discards any device opened earlier. The other calls act on
 * whatever implementation the last search or open left behind, and fall back to fixed values when
 * none is held.
 */
package brasanex.hid;

import brasanex.serial.xcp.XCPData;
import brasanex.serial.xcp.XCPDeviceData;
import brasanex.serial.xcp.XcpConstError;
import brasanex.serial.xcp.XcpConstInt;
import brasanex.shut.winusb.WinHidDevice;
import brasanex.tool.OSystem;

public class HidApiWrapper implements HidApi, XcpConstError, XcpConstInt {

	private HidApi api;
	String os = System.getProperty("os.name");

	@Override
	public int findAllUsb(XCPDeviceData deviceData[], int length, short matchers[]) {
		 close();
		if (OSystem.isWin()) {
			// The "xp" test ignores case, but "2003" is matched against the name as given; Windows
			// names matching neither get LinuxHidDevice.
			if ((os.toLowerCase().contains("xp")) || os.contains("2003")) { // Windows
																					// XP/2003
				api = new WinHidDevice();
			} else {
				api = new LinuxHidDevice();
			}
		} else if (OSystem.isLinuxVersion24()) {
			api = new LinuxHidDevice();
		} else if (OSystem.isMac() && OSystem.isUpperOrEqualVersion(10, 5)) {
			api = new LinuxHidDevice();
		} else {
			// Unsupported platform: api stays null after close(), so later getIntValue and
			// setIntValue calls return 7.
			return 0;
		}
		return api.findAllUsb(deviceData, length, matchers);
	}

	@Override
	public int openOneDevice(int vendorId, int deviceIndex, String serialNumber) {
		close();
		if (OSystem.isWin()) {
			if ((os.toLowerCase().contains("xp")) || os.contains("2003")) { 
				api = new WinHidDevice();
			} else {
				api = new LinuxHidDevice();
			}
		} else if (OSystem.isLinuxVersion24()) {
			api = new LinuxHidDevice();
		} else if (OSystem.isMac() && OSystem.isUpperOrEqualVersion(10, 5)) {
			api = new LinuxHidDevice();
		} else {
			return 1;
		}
		return api.openOneDevice(vendorId, deviceIndex, serialNumber);
	}

	@Override
	public int close() {
		int rcode = 0;
		if (api != null) {
			rcode = api.close();
			api = null;
		}
		return rcode;
	}

	@Override
	public boolean expiredAllData() {
		if (api != null) {
			return api.expiredAllData();
		} else {
			return false;
		}
	}

	@Override
	public int getIntValue(int constId, XCPData XCPData) {
		if (api == null) {
			return 7;
		}
		return api.getIntValue(constId, XCPData);
	}

	@Override
	public int setIntValue(int constId, int constState) {
		if (api == null) {
			return 7;
		}
		return api.setIntValue(constId, constState);
	}

	@Override
	public int getDelay() {
		if (api == null) {
			return 0;
		}
		return api.getDelay();
	}

	@Override
	public void setDelay(int delay) {
		if (api != null) {
			api.setDelay(delay);
		}
		
	}
}
