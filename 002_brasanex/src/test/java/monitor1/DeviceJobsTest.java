package monitor1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import brasanex.hid.HidApiWrapper;
import brasanex.lib.DeviceUsb;
import brasanex.serial.xcp.XcpConstError;
import brasanex.shut.imp.HidPortShut;
import brasanex.shut.xcp.XcpDataItemMap;

/** The device programs against the stand-in device's USB side (HID reports and text commands). */
class DeviceJobsTest {

	@Test
	void hidMainReadsTheListedValues() throws Exception {
		String out = Console.run(() -> HidMainTest.main(new String[0]));
		// Vendor id 1123 is 0x0463, the same id that the last test passes in hex.
		assertTrue(out.contains("Open HID (vid:1123, sn:SU15000001) OK"), out);
		assertTrue(out.contains("Send Command: 135\nReceive: string=SU 1500"), out);
		// The values are in tenths: 2300 is 230.0 V, 500 is 50.0 Hz and 248 is 24.8 C.
		assertTrue(out.contains("Send Command: 95\nReceive: long=2300"), out);	// input 230.0 V
		assertTrue(out.contains("Send Command: 27\nReceive: long=500"), out);	// 50.0 Hz
		assertTrue(out.contains("Send Command: 81\nReceive: long=248"), out);	// 298 K = 24.8 C
		assertTrue(new File("config/USB_REPORT.des").length() > 0);
	}

	@Test
	void usbMainSendsPiAndQ1() throws Exception {
		String out = Console.run(() -> UsbMainTest.main(new String[0]));
		assertTrue(out.contains("receive : PI03\r"), out);
		// The Q1 reply starts with (, has fixed fields matching 230.0 V, 50.0 Hz and 24.8, one
		// free d.dd field, and ends with eight 0-or-1 flags and a carriage return.
		assertTrue(out.matches("(?s).*receive : \\(230\\.0 230\\.0 230\\.0 035 50\\.0 \\d\\.\\d\\d 24\\.8 [01]{8}\r.*"), out);
	}

	@Test
	void deviceUsbListsDevicesAndDescriptors() throws Exception {
		String out = Console.run(() -> DeviceUsb.main(new String[0]));
		assertTrue(out.contains("readFromUsb,number=1"), out);
		assertTrue(out.contains("i= 0 usbopen=true"), out);
		assertTrue(out.matches("(?s).*report length =[1-9]\\d*.*"), out);
	}

	@Test
	void hidPortShutOpensTheFirstDevice() throws Exception {
		assertEquals("find", Console.run(() -> HidPortShut.main(new String[0])).trim());
	}

	@Test
	void itemMapPrintsWithoutDevice() throws Exception {
		String out = Console.run(() -> XcpDataItemMap.main(new String[0]));
		assertTrue(out.contains("XCPGET_OUTPUTSTATE(31)"), out);
		assertTrue(out.contains("XCPMGE_OUTLET1_SWITCHONOFF = OutletSystem.Outlet[2].PresentStatus.SwitchOnOff_MGE"), out);
		assertTrue(out.contains("MID_INPUTFREQUENCY(29) (float, rate = -10)"), out);
	}

	@Test
	void openingAnUnknownSerialNumberFails() {
		HidApiWrapper api = new HidApiWrapper();
		// No device carries this serial number, so the open returns CONNNOTOPEN, and the wrapper
		// is closed afterwards.
		assertEquals(XcpConstError.XCPERR_CONNNOTOPEN, api.openOneDevice(0x0463, 0, "NO-SUCH-UPS"));
		api.close();
	}
}
