/*
 * Reads an input report by its id into the Report's own buffer, and marks the report valid only
 * when the device returned bytes.
 */
package brasanex.shut.hid;

import brasanex.serial.CommPort;
import brasanex.shut.parser.ConstDescriptor;
import brasanex.shut.parser.Report;

public class HidGetInt extends HidGet implements ConstDescriptor {
	private Report report;

	public HidGetInt(Report report) {
		super(2, report.getReportId(), report.getBuffer(), report.getSize());
		this.report = report;
	}

	public void sendCommand(CommPort commPort) {
		super.sendCommand(commPort); //super call first because we need to set received flag

		if (isReceived()) {
			report.setValid(true);
		}
	}
}
