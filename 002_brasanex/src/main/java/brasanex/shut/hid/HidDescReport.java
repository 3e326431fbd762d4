/*
 * Reads the report descriptor, up to 4096 bytes, into the parser's own buffer, then tells the
 * parser how many bytes arrived.
 */
package brasanex.shut.hid;

import brasanex.serial.CommPort;
import brasanex.shut.parser.ConstDescriptor;
import brasanex.shut.parser.HIDParser;

public class HidDescReport extends HidGet implements ConstDescriptor {
	private HIDParser parser;

	public HidDescReport(HIDParser parser) {
		super(4, 0, parser.getReportDesc(), 4096);
		this.parser = parser;
	}

	public void sendCommand(CommPort commPort) {
		// super call first because we need to set received flag
		super.sendCommand(commPort);

		// The size is only passed on after a read that returned bytes.
		if (isReceived()) {
			parser.setReportDescSize(getPos());
		}
	}
}
