/*
 * Builds each kind of device command in one of two forms, chosen by the constructor flag: the Com
 * classes when commDevice is true, the Hid classes otherwise. Callers get a ComCommand either way
 * and pass it to the matching port's sendCommand, so the rest of the code need not know which
 * transport is in use.
 */
package brasanex.shut.imp;

import brasanex.serial.command.ComCommand;
import brasanex.shut.com.ComDescHid;
import brasanex.shut.com.ComDescReport;
import brasanex.shut.com.ComGetInt;
import brasanex.shut.com.ComGetStr;
import brasanex.shut.com.ComPutInt;
import brasanex.shut.hid.HidDescHid;
import brasanex.shut.hid.HidDescReport;
import brasanex.shut.hid.HidGetInt;
import brasanex.shut.hid.HidGetStr;
import brasanex.shut.hid.HidPutInt;
import brasanex.shut.parser.HIDParser;
import brasanex.shut.parser.Report;

public class ComFactory {
	/**
	 * Set once at construction and tested by every create method, so one factory never mixes both
	 * forms.
	 */
	private boolean commDevice;

	public ComFactory(boolean commDevice) {
		this.commDevice = commDevice;
	}

	public ComCommand createDescHid() {
		if (commDevice) {
			return new ComDescHid();
		} else {
			return new HidDescHid();
		}
	}

	public ComCommand createDescReport(HIDParser parser) {
		if (commDevice) {
			return new ComDescReport(parser);
		} else {
			return new HidDescReport(parser);
		}
	}

	public ComCommand createGet_Int(Report report) {
		if (commDevice) {
			return new ComGetInt(report);
		} else {
			return new HidGetInt(report);
		}
	}

	public ComCommand createGetStr(int index, byte[] recBuf, int recBufLen) {
		if (commDevice) {
			return new ComGetStr(index, recBuf, recBufLen);
		} else {
			return new HidGetStr(index, recBuf, recBufLen);
		}
	}

	public ComCommand createPutInt(Report report) {
		if (commDevice) {
			return new ComPutInt(report);
		} else {
			return new HidPutInt(report);
		}
	}
}
