package monitor1;

import java.util.ArrayList;
import java.util.List;

/**
 * The USB driver of the text-command UPS (commands such as PI and Q1), in the native library
 * WindowsUSB. Devices are found by index; a handle opens one of them.
 */
public class WindowsUSB {
	static {
		System.loadLibrary("WindowsUSB");
	}

	private static WindowsUSB instance;

	private WindowsUSB() {
	}

	public static synchronized WindowsUSB getInstance() {
		if (instance == null) {
			instance = new WindowsUSB();
		}
		return instance;
	}

	/** Searches all devices and opens them: their handles, in index order. */
	public List<Long> searchAllUsbDevices() {
		List<Long> handles = new ArrayList<Long>();
		int count = searchUSBDevices();
		for (int i = 0; i < count; i++) {
			handles.add(getHandleByIndex(i));
		}
		return handles;
	}

	public String OrderUPS(String command, int replyLength, long handle) {
		return OrderUPS(command, command.length(), replyLength, handle);
	}

	/** Sends a command and returns the reply, at most replyLength characters; null when the handle is not open. */
	public native String OrderUPS(String command, int commandLength, int replyLength, long handle);

	/** Number of devices found, opened in index order. */
	public native int searchUSBDevices();

	/** 1 when the device at index has the serial number, product and vendor id given, and is open; else 0. */
	public native int findUSBDevices(String serialNumber, int productId, int vendorId, int index);

	public native long findDevice(int productId, int vendorId, String serialNumber);

	public native long getHandleByIndex(int index);

	public native int getVendorIdByIndex(int index);

	public native int getProductIdByIndex(int index);

	public native String getSeviralNumByIndex(int index);

	public native int getVendorIdByDev(long handle);

	public native int getProductIdByDev(long handle);

	public native String getSeviralNumberByDev(long handle);

	public native void closeUSB(long handle);

	public native void freeList();

	public native void Init();

	public native void Init2(int linuxVersion);
}
