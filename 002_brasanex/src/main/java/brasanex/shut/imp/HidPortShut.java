/*
 * Adapts a DeviceUsb handle to the CommPort interface so the HID command classes are sent through
 * the same port API as serial ones. Searching opens the device, close shuts it, and sendCommand
 * runs the command synchronously against this port; the serial-specific members return null or
 * false or do nothing. The USB enumeration and open-by-id calls pass straight through to the
 * device.
 */
package brasanex.shut.imp;

import java.io.OutputStream;

import javax.comm.SerialPort;

import brasanex.lib.DeviceUsb;
import brasanex.serial.CommMessage;
import brasanex.serial.CommPort;
import brasanex.serial.command.ComCommand;
import brasanex.serial.xcp.XCPDeviceData;

public class HidPortShut implements CommPort {
	private static final long serialVersionUID = 1L;
	protected CommMessage commMes;
	/**
	 * Created with the port and reached by commands through getDevice, after they cast the port
	 * back to HidPortShut.
	 */
	DeviceUsb device = new DeviceUsb();

	public HidPortShut() {
		commMes = new CommMessage("USB");

		commMes.setProtocol(2);
	}

	public DeviceUsb getDevice() {
		return device;
	}

	public void deviceRemoved() {

	}

	public String getProtocolName() {
		return "Hid";
	}

	public void realSendCommand(ComCommand command) {

	}

	public CommMessage getCommMes() {
		return commMes;
	}

	public boolean isOpen() {
		return device.isOpen();
	}

	public boolean open() {
		// Always returns true; the device itself is opened by search.
		return true;
	}

	public void close() {
		device.closeDevice();
	}

	public void sendCommand(ComCommand command) {
		command.sendCommand(this);
	}

	public SerialPort getSerialPort() {
		return null;
	}

	public OutputStream getOutputStream() {
		return null;
	}

	@Override
	public boolean search(int type, int baudrate) {
		return device.openDevice();
	}

	public void cancelSearch() {

	}

	public boolean isSearching() {
		return false;
	}

	public void syncSendCommand(ComCommand command) {

	}

	public int findAllUsb(XCPDeviceData[] deviceDatas, int size, short[] matchers) {
		return device.findAllUsb(deviceDatas, size, matchers);
	}

	public int findAllUsb(XCPDeviceData[] deviceDatas, int size) {
		return device.findAllUsb(deviceDatas, size);
	}

	public boolean openOneDevice(int vendorId, int deviceIndex, String serialNumber) {
		return device.openOneDevice(vendorId, deviceIndex, serialNumber);
	}

	public static void main(String[] args) {
		HidPortShut usb = new HidPortShut();

		if (usb.search(0, 0)) {

			System.out.println("find");
		} else {
			System.out.println("not find");
		}
	}
}
