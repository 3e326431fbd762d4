/*
 * Searches for HID devices, then opens each one in turn on a single HidApiWrapper and issues a
 * fixed series of getIntValue reads, printing every result or error code.
 */
package monitor1;

import com.elneza.comm.usb.bean.HidDevice;
import com.elneza.comm.usb.hid.HidUtils;

import java.util.List;

import brasanex.hid.HidApi;
import brasanex.hid.HidApiWrapper;
import brasanex.serial.xcp.XCPData;

public class HidMainTest {
	

	
	public static void main(String[] args) {
		HidApi hidApi = new HidApiWrapper();
		List<HidDevice> hidDevices = HidUtils.searchHidDevices();
		
		for (HidDevice hidDevice : hidDevices) {
			// Opening the next device closes the previous one inside openOneDevice, so each batch
			// of reads goes to the device just opened.
			openHidDevice(hidApi, hidDevice);
			sendHidReadCommand(hidApi, 135);
			sendHidReadCommand(hidApi, 62);
			sendHidReadCommand(hidApi, 63);
			sendHidReadCommand(hidApi, 60);
			sendHidReadCommand(hidApi, 95);
			sendHidReadCommand(hidApi, 27);
			sendHidReadCommand(hidApi, 107);
			sendHidReadCommand(hidApi, 48);
			sendHidReadCommand(hidApi, 113);
			sendHidReadCommand(hidApi, 110);
			sendHidReadCommand(hidApi, 64);
			sendHidReadCommand(hidApi, 81);
			sendHidReadCommand(hidApi, 82);
		}			
	}
	
	/**
	 * 打开HID设备
	 * @param hidDevice
	 */
	public static void openHidDevice(HidApi hidApi, HidDevice hidDevice) {
		// The index is always 0 here; vendor id and serial number come from the search result.
		int rcode = hidApi.openOneDevice(hidDevice.getVendorId(), 0, hidDevice.getSerialNumber());
		if (rcode == 0) {
			System.out.println(String.format("Open HID (vid:%1$d, sn:%2$s) OK: ", hidDevice.getVendorId(), hidDevice.getSerialNumber()));
		} else {
			System.out.println(String.format("Open HID (vid:%1$d, sn:%2$s) Failure, error Code=%3$d: ", hidDevice.getVendorId(), hidDevice.getSerialNumber(), rcode));
		}
	}
	
	/**
	 * 发送HID读取命令
	 * @param command
	 */
	public static void sendHidReadCommand(HidApi hidApi, int command) {
		XCPData data = new XCPData();
		// Reads still run after a failed open; with no implementation held, getIntValue returns 7
		// and the error branch prints it.
		int rcode  = hidApi.getIntValue(command, data);
		if (rcode == 0) {
			System.out.println("Send Command: " + command);
			System.out.println("Receive: " + data);
			
		} else {
			System.out.println("Send Command: " + command + "failed, errorCode=" + rcode);
		}
	}
	
}
