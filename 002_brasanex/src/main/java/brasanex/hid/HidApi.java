/*
 * Contract for device access: findAllUsb fills a caller-supplied array and returns a count,
 * openOneDevice selects one device, and most calls return int codes.
 */
package brasanex.hid;

import brasanex.serial.xcp.XCPData;
import brasanex.serial.xcp.XCPDeviceData;

public interface HidApi {
	int findAllUsb(XCPDeviceData deviceData[], int length, short matchers[]);

	int openOneDevice(int vendorId, int index, String serialNumber);
	
	boolean expiredAllData();
	
	int getIntValue(int constId, XCPData XCPData);

	int setIntValue(int constId, int constState);
	
	int close();
	
	int getDelay();
	
	void setDelay(int delay);
}
