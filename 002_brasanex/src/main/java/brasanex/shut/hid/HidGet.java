/*
 * Runs one synchronous USB read against the device held by the port, picking the device call by a
 * numeric type, and records how many bytes came back. Subclasses fix the type, id, buffer and
 * limit in their constructor, then read getPos and isReceived once sendCommand returns.
 */
package brasanex.shut.hid;

import javax.comm.SerialPortEvent;

import brasanex.lib.DeviceUsb;
import brasanex.serial.CommPort;
import brasanex.shut.ConstShut;
import brasanex.shut.imp.HidPortShut;

public abstract class HidGet extends HidShut implements ConstShut {
	private int type;
	private int reportId;
	private byte[] buffer;
	private int bufLen;
	private int len;

	public HidGet(int type, int reportId, byte[] buffer, int bufLen) {
		super();
		this.type = type;
		this.reportId = reportId;
		this.buffer = buffer;
		this.bufLen = bufLen;
	}

	public int getPos() {
		return len;
	}

	public void sendCommand(CommPort commPort) {
		// The port must be a HidPortShut; any other CommPort makes this cast throw
		// ClassCastException.
		DeviceUsb device = ((HidPortShut) commPort).getDevice();
		len = 0;
		// 3: hid descriptor, 4: report descriptor, 2: get report, 5: indexed string
		if (type == 3) {
			len = device.getHidDesc(buffer, bufLen);
			// A zero-length HID descriptor read is forced to 1, so this command still counts as
			// received.
			if (len == 0) {
				len = 1;
			}
		} else if (type == 4) {
			len = device.getReportDesc(buffer, bufLen);
		} else if (type == 2) {
			len = device.getReport(type, reportId, buffer, bufLen);
		} else if (type == 5) {
			len = device.getIndexString(reportId, buffer, bufLen);
		}
		// Any other type leaves len at 0, so neither flag is set.
		if (len > 0) {
			received = true;
			reply = true;
		}
	}

	public void serialEvent(SerialPortEvent event, CommPort commPort) {

	}
}
