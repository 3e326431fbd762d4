/*
 * Binds separately to the hidpd native library, which it loads whenever the class is initialised,
 * whatever the OS. Its API is handle-based: createHandle is the only native that returns a handle,
 * and the connection, value, string, descriptor and report calls take one. It keeps its own copy
 * of the four vendor/product pairs used by DeviceUsb.
 */
package brasanex.lib;

import brasanex.serial.xcp.XCPData;
import brasanex.serial.xcp.XCPDeviceData;

public class WinLibUsb
{
	static
	{
		System.loadLibrary("hidpd");
	}

	private static final short[] MATCHERS =
		{
		 (short) 0x06DA, (short) 0xFFFF,
		 (short) 0x0592, (short) 0xFFFF,
		 (short) 0x0463, (short) 0xFFFF,
		 (short) 0x2E66, (short) 0x0000
		};
	//找到本机可以识别的USB设备
	protected native int findUsb(XCPDeviceData[] datas, int size, short[] matchers, int matcherCount);

	protected native long createHandle();

	protected native int connect(int vid, int index, String serialNumber, long handle);

	protected native int disconnect(long handle);

	protected native int getValue(long handle, int tag, XCPData data);

	protected native boolean expiredAllData(long handle);

	protected native int setValue(long handle, int tag, int value);

	protected native int getString(long handle, int index, byte[] buffer, int length);

	protected native int getReportDesc(long handle, byte[] buffer, int length);

	protected native int getReport(long handle, byte[] buffer, int length);

	protected native int getEntry(long handle, byte[] buffer, int length);

	protected native int getDelay();

	protected native void setDelay(int value);
}
