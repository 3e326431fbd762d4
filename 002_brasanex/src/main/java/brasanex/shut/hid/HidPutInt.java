/*
 * Writes a Report's buffer to the device as report type 2 with the report's id and size, setting
 * the received and reply flags when the device returns a positive count.
 */
package brasanex.shut.hid;

import javax.comm.SerialPortEvent;

import brasanex.lib.DeviceUsb;
import brasanex.serial.CommPort;
import brasanex.shut.ConstShut;
import brasanex.shut.imp.HidPortShut;
import brasanex.shut.parser.ConstDescriptor;
import brasanex.shut.parser.Report;

public class HidPutInt extends HidShut implements ConstShut, ConstDescriptor {
	private int type = 2;
	private int reportId;
	private byte[] buffer;
	private int bufLen;

	public HidPutInt(Report report) {
		super();
		this.reportId = report.getReportId();
		this.buffer = report.getBuffer();
		this.bufLen = report.getSize();
	}

	public void sendCommand(CommPort commPort) {
		// As in HidGet, the port must be a HidPortShut or this cast fails.
		DeviceUsb device = ((HidPortShut) commPort).getDevice();
		int len = 0;
		if (type == 2) {
			len = device.setReport(type, reportId, buffer, bufLen);
		}
		if (len > 0) {
			received = true;
			reply = true;
		}
	}

	public void serialEvent(SerialPortEvent event, CommPort commPort) {

	}

}
