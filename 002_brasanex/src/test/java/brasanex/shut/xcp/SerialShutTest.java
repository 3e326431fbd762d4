package brasanex.shut.xcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import brasanex.serial.CommMessage;
import brasanex.serial.imp.CommPortTool;
import brasanex.serial.xcp.XCPData;
import brasanex.serial.xcp.XcpConstError;
import brasanex.shut.imp.CommPortShut;
import monitor1.Console;
import upsdevice.UpsDevice;

/** The SHUT protocol over a serial port, against the stand-in UPS on a pseudo-terminal (as COM6). */
class SerialShutTest {
	private XcpShutDevice shut;

	@BeforeAll
	static void startDevice() throws Exception {
		System.setProperty("serialio.port.COM6", UpsDevice.startSerial(null));
		// This is called after the property is set, so the rebuilt port list includes COM6.
		CommPortIdentifier.initAgain();
	}

	@BeforeEach
	void open() {
		shut = new XcpShutDevice("COM6");
	}

	@AfterEach
	void close() {
		// Closing after each test frees COM6 for the open in the next test.
		shut.close();
	}

	@Test
	void mainReadsDescriptorsAndEveryItem() throws Exception {
		String out = Console.run(() -> XcpShutDevice.main(new String[0]));
		assertTrue(out.contains("name=COM6,commtype=1,protocol=1,baudreate=2400\n"), out);
		assertTrue(out.matches("(?s).*MID_PHASEA_INPUTVOLTS\\(57\\).*?int   long=230   XCPERR_NOERROR.*"), out);
		assertTrue(out.matches("(?s).*XCPGET_UPSSERIALNUMBER\\(45\\).*?str   string=SU15000001   XCPERR_NOERROR.*"), out);
		// main also saves the descriptor it read as config/COM6_REPORT.des, and the file's first
		// six bytes match the start of the descriptor in DescriptorParsingTest.
		byte[] desc = Files.readAllBytes(Path.of("config", "COM6_REPORT.des"));
		assertArrayEquals(new byte[] { 0x05, (byte) 0x84, 0x09, 0x04, (byte) 0xA1, 0x01 }, java.util.Arrays.copyOf(desc, 6));
	}

	@Test
	void getAndSetByItem() throws Exception {
		assertEquals(XcpConstError.XCPERR_NOERROR, shut.search(0, "COM6", "", 2400, 0, 0));
		XCPData data = new XCPData();
		assertEquals(0, shut.getValue(17, 0, 0, 0, data));	// input voltage
		assertEquals(230, data.lValue);
		// Meter 29 reads 500 tenths, so the value is 50.0 Hz.
		assertEquals(0, shut.getValue(22, 29, 0, 0, data));	// meter: input frequency, tenths
		assertEquals(50.0, data.dValue);
		assertEquals(0, shut.getValue(94, 0, 0, 0, data));
		assertEquals("Stand-in UPS 1500", data.str);
		assertEquals(0, shut.getValue(11, 0, 0, 0, data));	// name plate: switchable outlets
		assertEquals(1, data.lValue);

		assertEquals(0, shut.setValue(18, 0, 25));			// remaining capacity limit
		// Item 18 is set above and read back here through get code 79.
		assertEquals(0, shut.getValue(79, 0, 0, 0, data));
		assertEquals(25, data.lValue);
		assertEquals(XcpConstError.XCPERR_ACTIONNOTSUPPORTED, shut.setValue(7, 0, 0));
	}

	@Test
	void controlsSwitchTheOutputAndRunTheBatteryTest() throws Exception {
		assertEquals(XcpConstError.XCPERR_NOERROR, shut.search(0, "COM6", "", 2400, 0, 0));
		XCPData data = new XCPData();
		assertEquals(0, shut.sendControl(4, 0, 0, 0));		// load off now
		// expiredAll is called after each control and before the reads that check the control's
		// effect.
		shut.expiredAll();
		assertEquals(0, shut.getBooleanValue(18, 0, 0, 0, data));
		assertTrue(data.getBooleanValue());
		assertEquals(0, shut.getValue(31, 1, 0, 0, data));
		assertEquals(2, data.lValue);						// outlet 1 off
		assertEquals(0, shut.getValue(32, 0, 0, 0, data));
		assertEquals(0, data.lValue);

		assertEquals(0, shut.sendControl(5, 0, 0, 0));		// load on now
		shut.expiredAll();
		assertEquals(0, shut.getBooleanValue(18, 0, 0, 0, data));
		assertFalse(data.getBooleanValue());
		assertEquals(0, shut.getValue(31, 1, 0, 0, data));
		assertEquals(1, data.lValue);

		assertEquals(0, shut.sendControl(12, 1, 0, 0));		// quick battery test
		shut.expiredAll();
		assertEquals(0, shut.getValue(4, 0, 0, 0, data));
		assertEquals(1, data.lValue);						// in progress
		// Option 3 aborts the test that option 1 started, after which the result reads 3.
		assertEquals(0, shut.sendControl(12, 3, 0, 0));		// abort it
		shut.expiredAll();
		assertEquals(0, shut.getValue(4, 0, 0, 0, data));
		assertEquals(3, data.lValue);						// aborted
		// An unknown control number returns 50 instead of 0.
		assertEquals(50, shut.sendControl(99, 0, 0, 0));
	}

	@Test
	void powerSleepAndShedLoadOnAllOutletsSetScheduleAndForcedReboot() throws Exception {
		assertEquals(XcpConstError.XCPERR_NOERROR, shut.search(0, "COM6", "", 2400, 0, 0));
		XCPData data = new XCPData();
		assertEquals(0, shut.sendControl(6, 0, 0, 0));		// power sleep, all outlets
		shut.expiredAll();
		assertEquals(0, shut.getValue(23, 500, 0, 0, data));	// meter: schedule
		assertEquals(1, data.lValue);
		// The shed-load output is captured only to check that nothing containing Error was
		// printed.
		String out = Console.run(() -> assertEquals(0, shut.sendControl(7, 0, 0, 0)));	// shed load
		assertFalse(out.contains("Error"), out);
	}

	@Test
	void commPortShutSyncsEscapesAndChangesSpeed() {
		CommPortShut port = new CommPortShut(new CommMessage("COM6"));
		try {
			assertTrue(port.search(0, 0));
			assertTrue(port.sendShutEsc());
			assertTrue(port.changeBaudrateTo9600());
			// After the change, the port's CommMessage reports 9600.
			assertEquals(9600, port.getCommMes().getBaudrate());
		} finally {
			port.close();
		}
	}

	@Test
	void portIsFreeAfterAnUnsupportedBaudrate() throws Exception {
		CommMessage mes = new CommMessage("COM6");
		mes.setBaudrate(1234);
		// The first open fails on the rate, and the second open at 2400 only works if the failed
		// open left the port free.
		assertThrows(UnsupportedCommOperationException.class, () -> CommPortTool.openCommPort(mes));
		mes.setBaudrate(2400);
		SerialPort port = CommPortTool.openCommPort(mes);
		port.close();
	}

	@Test
	void portThatDoesNotExistIsNotFound() {
		XcpShutDevice missing = new XcpShutDevice("NOPORT");
		// An unknown port ends the search with CONNNOTOPEN and leaves the device closed.
		assertEquals(XcpConstError.XCPERR_CONNNOTOPEN, missing.search(0, "NOPORT", "", 2400, 0, 0));
		assertFalse(missing.isOpen());
	}
}
