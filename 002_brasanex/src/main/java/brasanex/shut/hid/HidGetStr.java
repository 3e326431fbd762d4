/*
 * Reads the device string at the given index into the caller's buffer, limited to recBufLen.
 */
package brasanex.shut.hid;

import brasanex.shut.imp.ShutStrPos;
import brasanex.shut.parser.ConstDescriptor;

public class HidGetStr extends HidGet implements ShutStrPos, ConstDescriptor {
	public HidGetStr(int index, byte[] recBuf, int recBufLen) {
		super(5, index, recBuf, recBufLen);
	}
}
