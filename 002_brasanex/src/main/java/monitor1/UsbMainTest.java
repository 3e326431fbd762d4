/*
 * Searches for USB devices through UsbUtils, returns early when the list is empty, and sends two
 * fixed text commands to each device, printing the replies.
 */
package monitor1;

import com.elneza.comm.usb.UsbUtils;
import com.elneza.comm.usb.bean.UsbDevice;
import com.elneza.comm.usb.data.SearchDataUsb;

public class UsbMainTest {

	public static void main(String[] args) {
		
		System.out.println("searchUsbDevices begin");
		SearchDataUsb searchDataUsb = UsbUtils.getInstance().searchUsbDevices();
		System.out.println("searchUsbDevices end");
		
		if (searchDataUsb.getUsbDeviceList().size() == 0) {
			System.out.println("no usb device found");
			return;
		}
		
		for (UsbDevice usbDevice : searchDataUsb.getUsbDeviceList()) {
			sendCommand(usbDevice, "PI", 4);
			sendCommand(usbDevice, "Q1", 47);
			
		
		}
	}
	
	private static void sendCommand(UsbDevice usbDevice, String cmd, int replyLen) {
		// The reply length is passed through unchanged; the printout shows the command only after
		// it has already been sent.
		String reply = usbDevice.sendCommand(cmd, replyLen);
		System.out.println("send : " + cmd);
		System.out.println("receive : " + reply);
	}
}
