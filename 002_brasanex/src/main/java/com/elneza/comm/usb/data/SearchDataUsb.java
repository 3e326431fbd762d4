/*
 * Holds two device lists, created empty in the constructor so callers can read their sizes without
 * null checks; Lombok generates the accessors.
 */
package com.elneza.comm.usb.data;

import com.elneza.comm.usb.bean.HidDevice;
import com.elneza.comm.usb.bean.UsbDevice;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class SearchDataUsb {

	private List<UsbDevice> usbDeviceList;
	
	private List<HidDevice> hidDeviceList;
	
	public SearchDataUsb() {
		usbDeviceList = new ArrayList<UsbDevice>();
		hidDeviceList = new ArrayList<HidDevice>();
	}
}
