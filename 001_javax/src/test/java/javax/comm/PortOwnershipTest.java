/*
 * Checks that CommPortIdentifier rejects an unknown name, that an open port refuses a rate it does
 * not support and refuses a second owner, and that closing the port frees the identifier for
 * another open.
 */
package javax.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import upsdevice.UpsDevice;

/** Port names and ownership as CommPortIdentifier keeps them. */
class PortOwnershipTest {

	@Test
	void portIsOwnedUntilClosed() throws Exception {
		System.setProperty("serialio.port.OWNED1", UpsDevice.startSerial(null));
		CommPortIdentifier.initAgain();
		assertThrows(NoSuchPortException.class, () -> CommPortIdentifier.getPortIdentifier("NOPORT"));

		CommPortIdentifier id = CommPortIdentifier.getPortIdentifier("OWNED1");
		SerialPort port = (SerialPort) id.open("first", 500);
		port.setSerialPortParams(9600, 8, 1, 0);
		assertEquals(9600, port.getBaudRate());
		// 1234 is not an accepted rate, while 9600, set just above, is.
		assertThrows(UnsupportedCommOperationException.class, () -> port.setSerialPortParams(1234, 8, 1, 0));
		PortInUseException inUse = assertThrows(PortInUseException.class, () -> id.open("second", 200));
		// The exception names the current holder as the first owner's name followed by a colon.
		assertTrue(inUse.currentOwner.startsWith("first:"));

		port.close();
		assertFalse(id.isCurrentlyOwned());
		id.open("second", 200).close();
	}
}
