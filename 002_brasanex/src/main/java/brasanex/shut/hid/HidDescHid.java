/*
 * Reads up to 9 bytes of HID descriptor into shared ShutTool.descHid.
 */
package brasanex.shut.hid;

import brasanex.shut.imp.ShutTool;
import brasanex.shut.parser.ConstDescriptor;

public class HidDescHid extends HidGet implements ConstDescriptor {
	public HidDescHid() {
		super(3, 0, ShutTool.descHid, 9);
	}
}
