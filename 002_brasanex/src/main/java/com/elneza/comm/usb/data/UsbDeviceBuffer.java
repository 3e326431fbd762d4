/*
 * Keeps one static device list shared by all callers; getDevices returns that live list, so
 * additions and clearDevices show through it.
 */
package com.elneza.comm.usb.data;

import com.elneza.comm.usb.bean.UsbDevice;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class UsbDeviceBuffer {

	private static List<UsbDevice> usbDevices = new ArrayList<UsbDevice>();
	
	private UsbDeviceBuffer() {}
	
	public static List<UsbDevice> getDevices() {
		return usbDevices;
	}
	
	public static void clearDevices() {
		usbDevices.clear();
	}
	
	public static void addDevice(UsbDevice usbDevice) {
		usbDevices.add(usbDevice);
	}
}
