/*
 * Searches for HID devices by running findAllUsb on a fresh HidApiWrapper with a fixed matcher
 * array, then turns each reported entry into a HidDevice.
 */
package com.elneza.comm.usb.hid;

import com.elneza.comm.usb.bean.HidDevice;

import java.util.ArrayList;
import java.util.List;

import brasanex.hid.HidApi;
import brasanex.hid.HidApiWrapper;
import brasanex.serial.xcp.XCPDeviceData;

public class HidUtils {

	private static final int MAX_HID_DEVICE = 32;
	
	
	private static final short[] MATCHERS = { 0x06da, (short)0xffff, // vender id
		    								  0x059a, (short)0xffff,
		    								  0x0463, (short)0xffff,
		    								  (short)0x2e66, 0000
	};
	
	private HidUtils() {}
	
	
	/**
	 * 搜索Hid设备
	 * @return
	 */
	public static List<HidDevice> searchHidDevices(){
		List<HidDevice> result = new ArrayList<HidDevice>();
		XCPDeviceData[] deviceDatas = new XCPDeviceData[MAX_HID_DEVICE];
		
		// Every slot is created beforehand because findAllUsb writes into the given objects; only
		// the first number entries are read afterwards.
		for (int i = 0; i < deviceDatas.length; i++) {
			deviceDatas[i] = new XCPDeviceData();
		}
		
		HidApi hidApi = new HidApiWrapper();
		int number = hidApi.findAllUsb(deviceDatas, MAX_HID_DEVICE, MATCHERS);
		// On an unsupported platform number is 0, so the list comes back empty.
		for (int i = 0; i < number; i++) {
			HidDevice hidDevice = new HidDevice(deviceDatas[i].getVendorId(), deviceDatas[i].getSerialNumber());
			result.add(hidDevice);
		}
		
		return result;
	}
}
