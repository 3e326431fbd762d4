/*
 * Feeds a hand-built HID report descriptor to HIDParser and checks what HIDPathData and ReportMap
 * make of it. It also checks how Report packs values into bytes and how a descriptor is saved to
 * and read back from a file under config. Item data is little-endian: the 4-byte unit 21 D1 F0 00
 * reads as 0xF0D121, and the 2-byte maximum FF 7F reads as 32767.
 */
package brasanex.shut.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Report descriptors: item sizes, paths, report ids and bit offsets, report buffers, descriptor files. */
class DescriptorParsingTest {
	// UPS { PowerSummary { report 2: Voltage (16 bits, volts), PercentLoad (8), iModel_MGE (8, 4-byte usage) },
	//       OutletSystem { Outlet[2] { report 3: DelayBeforeShutdown (16, from -1) } } }
	private static final int[] DESC = {
		0x05, 0x84, 0x09, 0x04, 0xA1, 0x01,
		0x09, 0x24, 0xA1, 0x00,
		0x85, 0x02, 0x75, 0x10, 0x95, 0x01, 0x15, 0x00, 0x26, 0xFF, 0x7F,
		0x67, 0x21, 0xD1, 0xF0, 0x00, 0x55, 0x07, 0x09, 0x30, 0xB1, 0x02,
		0x65, 0x00, 0x55, 0x00, 0x75, 0x08, 0x25, 0x64, 0x09, 0x35, 0xB1, 0x02,
		0x0B, 0xF0, 0x00, 0xFF, 0xFF, 0xB1, 0x03,
		0xC0,
		0x09, 0x18, 0xA1, 0x00, 0x09, 0x20, 0xA1, 0x82,
		0x85, 0x03, 0x75, 0x10, 0x15, 0xFF, 0x26, 0xFF, 0x7F, 0x09, 0x57, 0xB1, 0x02,
		0xC0, 0xC0,
		0xC0 };

	/**
	 * Copies only the first length bytes of DESC into the parser and sets its size to that length,
	 * so a smaller length gives a descriptor that is cut short.
	 */
	private static HIDParser parser(int length) {
		HIDParser parser = new HIDParser();
		for (int i = 0; i < length; i++) {
			parser.getReportDesc()[i] = (byte) DESC[i];
		}
		parser.setReportDescSize(length);
		return parser;
	}

	@Test
	void parsesPathsReportIdsAndOffsets() {
		HIDParser parser = parser(DESC.length);
		HIDPathData paths = new HIDPathData();
		paths.parseHIDData(parser);

		HIDData volts = paths.getHIDData("PowerSummary.Voltage");
		assertTrue(volts.getParsed());
		assertEquals(2, volts.getReportId());
		assertEquals(0, volts.getOffset());
		assertEquals(16, volts.getSize());
		assertEquals(0xF0D121, volts.getUnit());		// 4-byte item
		assertEquals(32767, volts.getLogMax());			// 2-byte item
		HIDData load = paths.getHIDData("PowerSummary.PercentLoad");
		// The fields of one report follow each other: Voltage fills bits 0 to 15, so PercentLoad
		// starts at bit 16 and iModel_MGE at 16 + 8 = 24.
		assertEquals(16, load.getOffset());
		assertEquals(100, load.getLogMax());			// 1-byte item
		HIDData model = paths.getHIDData("PowerSummary.iModel_MGE");	// usage page from the 4-byte usage
		assertTrue(model.getParsed());
		assertEquals(24, model.getOffset());
		HIDData delay = paths.getHIDData("OutletSystem.Outlet[2].DelayBeforeShutdown_MGE");	// vendor collection [2]
		assertEquals(3, delay.getReportId());
		assertEquals(-1, delay.getLogMin());
		assertFalse(paths.getHIDData("PowerSummary.Temperature").getParsed());

		ReportMap reports = new ReportMap();
		reports.createReport(parser);
		// Report 2 holds 16 + 8 + 8 = 32 bits, which is 4 bytes, plus one byte for the id; report
		// 3 holds 16 bits plus the id, which is 3 bytes.
		assertEquals(5, reports.getReport(2).getSize());	// id + 32 bits
		assertEquals(3, reports.getReport(3).getSize());
	}

	@Test
	void cutDescriptorEndsTheParse() {
		// Bytes 0 to 20 end with the report id, size, count and range items. Bytes 21 to 23 are
		// the unit item's tag and only two of its four data bytes, so the parse never reaches the
		// Voltage main item.
		HIDParser parser = parser(24);	// ends inside the 4-byte unit item
		HIDPathData paths = new HIDPathData();
		paths.parseHIDData(parser);
		assertFalse(paths.getHIDData("PowerSummary.Voltage").getParsed());
	}

	@Test
	void reportBitsReadAndWriteSigned() {
		HIDData delay = new HIDData();
		delay.setSize(16);
		delay.setLogMin(-1);
		delay.setLogMax(32767);
		Report report = new Report(3, 16);
		report.setValue(delay, -1);
		// Byte 0 holds the report id. In 16 bits, -1 is FFFF, and with a negative minimum it reads
		// back as -1.
		assertEquals((byte) 0xFF, report.getBuffer()[1]);
		assertEquals(-1, report.getValue(delay));
		report.setValue(delay, 300);
		assertEquals(300, report.getValue(delay));

		HIDData bit = new HIDData();
		bit.setOffset(5);
		bit.setSize(1);
		bit.setLogMax(1);
		Report status = new Report(4, 8);
		status.setValue(bit, 1);
		// An offset of 5 and a size of 1 set bit 5 of the first data byte: 1 << 5 = 0x20.
		assertEquals(0x20, status.getBuffer()[1]);
		assertEquals(1, status.getValue(bit));
	}

	@Test
	void descriptorFileKeepsThePortName() {
		HIDParser parser = parser(DESC.length);
		parser.writeReportDesc("dev/ttyTEST");
		// The slash in the port name becomes an underscore in the file name.
		File file = new File("config/dev_ttyTEST_REPORT.des");
		try {
			assertEquals(DESC.length, file.length());
			HIDParser again = new HIDParser();
			assertTrue(again.readReportDesc("dev/ttyTEST"));
			assertEquals(DESC.length, again.getReportDescSize());
			// No file exists for NOPORT, so the read returns false.
			assertFalse(again.readReportDesc("NOPORT"));
		} finally {
			file.delete();
		}
	}
}
