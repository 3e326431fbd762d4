/*
 * Exposes an XCP-style device API over a SHUT link, which is a USB HID port or a serial port
 * chosen at construction. search, or searchOneUsb for USB, reaches the device and loads a report
 * descriptor into the parser, from the device or from a saved file. prepareData then builds the
 * path data, report map and outlet count that every read and write relies on. Reads resolve a code
 * to an HID field and fetch its report only when the cached copy is not valid. Writes refetch the
 * report, send a modified copy and invalidate the cache, and close and expireBlock invalidate
 * every cached report.
 */
package brasanex.shut.xcp;

import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import brasanex.hid.HidConst2XcpConst;
import brasanex.hid.HidConst2XcpPath;
import brasanex.serial.CommMessage;
import brasanex.serial.CommPort;
import brasanex.serial.command.ComCommand;
import brasanex.serial.xcp.XCPData;
import brasanex.serial.xcp.XCPDeviceData;
import brasanex.serial.xcp.XCPException;
import brasanex.serial.xcp.XcpApi;
import brasanex.serial.xcp.XcpConstError;
import brasanex.serial.xcp.XcpConstInt;
import brasanex.shut.imp.ComFactory;
import brasanex.shut.imp.CommPortShut;
import brasanex.shut.imp.HidPortShut;
import brasanex.shut.imp.NamePlate;
import brasanex.shut.imp.ShutStrPos;
import brasanex.shut.parser.HIDData;
import brasanex.shut.parser.HIDParser;
import brasanex.shut.parser.HIDPathData;
import brasanex.shut.parser.Report;
import brasanex.shut.parser.ReportMap;

@Slf4j
public class XcpShutDevice implements XcpApi, XcpConstError, XcpConstInt {
	public static final int DEFAULT_INT = -1000;
	private NamePlate namePlate = new NamePlate();
	private CommPort commPort;
	private ComFactory cFactory;
	private HIDParser parser;
	private HIDPathData pathData;
	private ReportMap reportMap;
	private XcpDataItemMap xcpItems;
	private XcpControlItems xcpControlItems;
	/**
	 * Scratch buffer that the string-get command fills; getString decodes it using the position
	 * the command reports.
	 */
	private int strBufLen = 254;
	private byte[] strBuf = new byte[strBufLen];
	/**
	 * True for the serial port, false for USB; it picks how ComFactory builds commands and how
	 * getString decodes text.
	 */
	private boolean commDevice;
	/**
	 * Milliseconds getInt sleeps after refreshing a report; 0 unless setDelay changes it.
	 */
	private int delay = 0;

	public XcpShutDevice(String commName) {
		// Only the exact name "USB" selects the HID port; any other name is taken as a serial port
		// name and opened with protocol 1 at 2400 baud.
		if ("USB".equals(commName)) {
			commPort = new HidPortShut();
			commDevice = false;
		} else {
			CommMessage comm = new CommMessage(commName);
			comm.setProtocol(1);
			comm.setBaudrate(2400);
			commPort = new CommPortShut(comm);
			commDevice = true;
		}
		cFactory = new ComFactory(commDevice);
		parser = new HIDParser();
		pathData = new HIDPathData();
		reportMap = new ReportMap();
		xcpItems = new XcpDataItemMap();
		xcpControlItems = new XcpControlItems(this);
	}

	public HIDPathData getPathData() {
		return pathData;
	}

	public NamePlate getNamePlate() {
		return namePlate;
	}

	@Override
	public boolean open(String commName, int baudrate) {
		return open(commName, baudrate, false);
	}

	/**
	 * Only stores the name and baud rate on the port's message; no port is opened here, so the
	 * result is true in every case.
	 */
	private boolean open(String commName, int baudrate, boolean loadDesc) {
		CommMessage commMes = commPort.getCommMes();
		commMes.setComm(commName);
		commMes.setBaudrate(baudrate);

		return true;
	}

	@Override
	public boolean isOpen() {
		return commPort.isOpen();
	}

	@Override
	public int close() {
		// Invalidating every report after closing forces the first read after a reconnect to go to
		// the device.
		commPort.close();
		expiredAll();
		return 0;
	}

	@Override
	public boolean isXcpDriver() {
		return false;
	}

	@Override
	public boolean loadDescFromFile() {
		// The saved descriptor is looked up by the port name, then processed by the same
		// prepareData step a live fetch uses.
		if (parser.readReportDesc(commPort.getCommMes().getComm())) {
			prepareData(parser);
			return true;
		}
		return false;
	}

	private void prepareData(HIDParser parser) {
		// Path data must be parsed before setNumOutlets, which reads it.
		pathData.parseHIDData(parser);
		reportMap.createReport(parser);
		namePlate.setNumOutlets(pathData);
	}

	public boolean sendShutSync() {
		// Only the serial port supports sync; other ports report true, so sendCommandEx still
		// retries on them.
		if (commPort instanceof CommPortShut) {
			return ((CommPortShut) commPort).sendShutSync();
		}

		return true; // don't support
	}

	public boolean sendShutEsc() {
		if (commPort instanceof CommPortShut) {
			return ((CommPortShut) commPort).sendShutEsc();
		}
		return true;
	}

	public void forceToInitialMode() {
		if (commPort instanceof CommPortShut) {
			((CommPortShut) commPort).forceToInitialMode();
		}
	}

	public boolean changeBaudrateTo9600() {
		if (commPort instanceof CommPortShut) {
			return ((CommPortShut) commPort).changeBaudrateTo9600();
		}
		return true;
	}

	@Override
	public int search(int connStyle, String address, String password, int baudrate, int optFlag, int timeout) {
		CommMessage commMes = commPort.getCommMes();
		commMes.setComm(address);
		commMes.setBaudrate(baudrate);
		// A failed port search closes the link before returning, leaving no stale state.
		if (!commPort.search(0, baudrate)) {
			close();
			return XcpConstError.XCPERR_CONNNOTOPEN;
		}

		// With optFlag 1, a descriptor already in the parser or saved to file skips the fetch;
		// otherwise, or when neither exists, prepareParser fetches it from the device.
		if (optFlag == 1) {
			if (parser.getReportDescSize() > 0) {
				return XcpConstError.XCPERR_NOERROR;
			}
			// try to load descriptor from file
			if (loadDescFromFile()) {
				return XcpConstError.XCPERR_NOERROR;
			}
		}

		return prepareParser();
	}

	private int prepareParser() {
		// get hid descriptor
		ComCommand com = cFactory.createDescHid();
		commPort.sendCommand(com);
		if (!com.isReceived()) {
			log.info("!!!!can't get hid desc");
			close();
			return XcpConstError.XCPERR_CONNNOTOPEN;
		}
		
		String commName = commPort.getCommMes().getComm();
		// get report descriptor
		log.info("get report descriptor");
		ComCommand rcom = cFactory.createDescReport(parser);
		commPort.sendCommand(rcom);
		if (!rcom.isReceived()) {
			log.info("!!!!can't get report desc");
			close();
			return XcpConstError.XCPERR_CONNNOTOPEN;
		}
		log.info("get report desc");

		// write report descriptor to data file
	    parser.writeReportDesc(commName);
	    log.info("writeReportDesc complete");

		// parse descriptor, prepare data and report
		prepareData(parser);
		log.info("prepareData complete");

		return XcpConstError.XCPERR_NOERROR;
	}

	@Override
	public int expireBlock(int blockID, int paramLength, byte[] paramData) {
		// Ignores the block arguments and invalidates all reports.
		reportMap.invalidAll();
		return 0;
	}

	@Override
	public String getConnectionAddress() throws XCPException {
		return commPort.getCommMes().getComm();
	}

	@Override
	public String getConnectionPassword() throws XCPException {
		return "";
	}

	@Override
	public int getConnectionRate() throws XCPException {
		return commPort.getCommMes().getBaudrate();
	}

	@Override
	public int getConnectionStyle() throws XCPException {
		return 1;
	}

	@Override
	public String getVersion() throws XCPException {
		return "shut java 00.00.0001";
	}

	@Override
	public int getXcpDeviceType() {
		return 1;
	}

	@Override
	public int sendControl(int controlCode, int loadSeg, long powerOffDelay, long powerOnDelay) throws XCPException {
		return xcpControlItems.i_Control(controlCode, loadSeg, powerOffDelay, powerOnDelay);
	}

	@Override
	public int getValue(int getCode, int option1, int option2, int refreshFlag, XCPData data) {
		// Nameplate values are answered first, without any device access.
		if (namePlate.i_Get(getCode, data)) {
			return XcpConstError.XCPERR_NOERROR;
		}
			
		int valueType = 0;
		HIDData hdata = null;
		// Default result when no item or no HID field matches; for example getCode 1 with no item
		// gives ALARMNOTSUPPORTED.
		int rcode = getNotSupport(getCode);
		XcpDataItem item = xcpItems.i_Get(getCode, option1, option2);
		if (item != null) {
			hdata = item.getParsedHidData(pathData, option1);
			if (hdata != null) {
				valueType = item.getValueType();
				// Value type 1 is read as an integer, with some alarm codes routed to
				// AlarmSpecial; any other type is read as a string.
				if (valueType == 1) {
					if (AlarmSpecial.isSpecialItem(getCode, option1)) {
						rcode = AlarmSpecial.getSpecialAlarm(this, option1, item, hdata, data);
					} else {
						rcode = getInt(item, hdata, data);
					}
				} else {
					rcode = getString(item, hdata, data);
				}
			}
		}

		return rcode;
	}

	@Override
	public int getBooleanValue(int isCode, long option1, long option2, int refreshFlag, XCPData data) {
		return XcpIsItems.i_IS(isCode, data, this);		
	}

	@Override
	public int setValue(int setCode, long option1, long option2) throws XCPException {
		int value = 0;
		HIDData hdata = null;
		int rcode = XcpConstError.XCPERR_ACTIONNOTSUPPORTED;
		XcpDataItem item = xcpItems.i_Set(setCode, (int) option1, (int) option2);
		if (item != null) {
			// For these set codes option1 is passed to getParsedHidData to pick the field and
			// option2 is the value; for other codes the field lookup uses 0 and option1 is the
			// value, so setValue(5, 30, 0) writes 30. Both options are narrowed from long to int.
			if ((setCode == 1) || (setCode == 2) || 
					(setCode == 18) ||
					(setCode == 103) || (setCode == 104)) {
				hdata = item.getParsedHidData(pathData, (int) option1);
				value = (int) option2;
			} else {
				hdata = item.getParsedHidData(pathData, 0);
				value = (int) option1;
			}
			if (hdata != null) {
				rcode = setInt(hdata, value);
			}
		}
		
		return rcode;
	}

	@Override
	public void setDebug() {
	}

	@Override
	public int setDefaultTimeout(int arg0) {
		return 0;
	}

	/**
	 * Selects the error family by code: 1 is an alarm, 22 and 23 are meters, and everything else
	 * is an action.
	 */
	public int getNotSupport(int getCode) {
		if (getCode == 1) {
			return XcpConstError.XCPERR_ALARMNOTSUPPORTED;
		} else if ((getCode == 22)
				|| (getCode == 23)) {
			return XcpConstError.XCPERR_METERNOTSUPPORTED;
		} else
			return XcpConstError.XCPERR_ACTIONNOTSUPPORTED;
	}

	public int getInt(XcpDataItem item, HIDData hidData, XCPData data) {
		int rcode = getInt(item.getGetCode(), hidData, data);
		if (rcode == XcpConstError.XCPERR_NOERROR) {
			// fillData converts the raw value, narrowed to int, into the item's own form in data.
			item.fillData((int) data.lValue, data);
		}

		return rcode;
	}

	public int getInt(int getCode, HIDData hidData, XCPData data) {
		int reportId = hidData.getReportId();
		// A report id of 0 or below means the field has no report to read.
		if (reportId <= 0) {
			return getNotSupport(getCode);
		}

		Report report = reportMap.getReport(reportId);
		if (report == null) {
			return getNotSupport(getCode);
		}

		// A valid cached report is read with no I/O; an invalid one is fetched once through
		// sendCommandEx and then followed by the configured delay.
		if (!report.isValid()) {
			ComCommand com = cFactory.createGet_Int(report);
			int rcode = sendCommandEx(com);
			if (rcode != XcpConstError.XCPERR_NOERROR) {
				return rcode;
			}
			
			try {
				Thread.sleep(delay);
			} catch (Exception e) {}
		}
		
		data.varType = 2;
		data.lValue = report.getValue(hidData);
		data.attribute = hidData.getAttribute();
		
		return XcpConstError.XCPERR_NOERROR;
	}

	public int setInt(HIDData hidData, int value) {
		int reportId = hidData.getReportId();
		if (reportId <= 0) {
			return XcpConstError.XCPERR_ACTIONNOTSUPPORTED;
		}

		Report report = reportMap.getReport(reportId);
		if (report == null) {
			return XcpConstError.XCPERR_ACTIONNOTSUPPORTED;
		}

		// The report is always refetched, whatever its validity, so the put carries the current
		// values of the other fields in the same report.
		ComCommand com = cFactory.createGet_Int(report);
		int rcode = sendCommandEx(com);
		if (rcode != XcpConstError.XCPERR_NOERROR) {
			return rcode;
		}

		// A clone is changed so the cached report keeps the device's values until it is
		// invalidated.
		Report putReport = (Report) report.clone();
		putReport.setValue(hidData, value);
		ComCommand putcom = cFactory.createPutInt(putReport);
		commPort.sendCommand(putcom);
		if (!putcom.isReceived()) {
			// An unanswered put is sent only once and leaves the cached report as it was.
			return XcpConstError.XCPERR_STREAMNOTSUPPORTED;
		}

		// Marking the report invalid makes the next read fetch the value just written.
		report.setValid(false);
		return XcpConstError.XCPERR_NOERROR;
	}

	// sends the command up to twice, syncing after each failed attempt
	private int sendCommandEx(ComCommand command) {
		int i = 0;
		for ( i = 0; i < 2; i++) {
			commPort.sendCommand(command);
			if (command.isReceived()) {
				return XcpConstError.XCPERR_NOERROR;
			}

			// A failed sync stops retrying at once; after a second failed send a sync still runs
			// before returning.
			if (sendShutSync() == false) {
				return XcpConstError.XCPERR_UPSCOMMLOST;
			}
		}

		return XcpConstError.XCPERR_UPSCOMMLOST;
	}

	public int getString(XcpDataItem item, HIDData hidData, XCPData data) {
		int rcode = getInt(item, hidData, data);
		if (rcode != XcpConstError.XCPERR_NOERROR) {
			return rcode;
		}

		// The integer read from the field is passed to createGetStr to choose the string to fetch.
		ComCommand com = cFactory.createGetStr((int) data.lValue, strBuf, strBufLen);
		rcode = sendCommandEx(com);
		String strValue = "";
		if (rcode == XcpConstError.XCPERR_NOERROR) {
			try {
				if (commDevice == true)
				{					
					// Serial replies are decoded as UTF-16LE starting at byte 2; a position of 10
					// decodes bytes 2 to 9 into four characters.
					strValue = new String(strBuf, 2, 
							((ShutStrPos)com).getPos() - 2, "UTF-16LE");
				}
				else 
				{
					// USB replies are decoded as UTF-8 from byte 0 up to the reported position.
					strValue = new String(strBuf, 0, 
							((ShutStrPos)com).getPos(), StandardCharsets.UTF_8);
				}
			} catch (Exception e) {
				
			}			
		}
		
		// Runs even when the fetch failed, so data then gets the empty string along with the error
		// code.
		item.fillData(strValue, data);
		return rcode;
	}

	public void logPathMessage() {
		xcpItems.logPathMessage(this);
	}

	@Override
	public int findAllUsb(XCPDeviceData[] deviceDatas, int size, int vendorId) {
		if (commPort instanceof HidPortShut) {
			return ((HidPortShut)commPort).findAllUsb(deviceDatas, size);
		}
		
		return 0;
	}
	
	@Override
	public int searchOneUsb(int vendorId, int deviceIndex, String serialNumber) {
		if ((commPort instanceof HidPortShut) && 
				((HidPortShut)commPort).openOneDevice(vendorId, deviceIndex, serialNumber)) {
			return prepareParser();
		}
		return XcpConstError.XCPERR_CONNNOTOPEN;
	}
	
	@Override
	public int writeCommand(byte[] command, int cmdLen, XCPData data) throws XCPException {
		return XcpConstError.XCPERR_NOERROR;
	}
	
	@Override
	public int readData(byte[] buffer, int bufLen, XCPData data) throws XCPException {
		return XcpConstError.XCPERR_NOERROR;
	}
	
	@Override
	public int getAttribute(int getCode) {
		HIDData hdata = null;
		String xcpPathKey = HidConst2XcpPath.getXcpPathKey(getCode);
		if (xcpPathKey == null) {
			return 0;
		}

		hdata = XcpPath2HidPath.getParsedHidData(pathData, xcpPathKey);
		if (hdata == null) {
			return 0;
		}

		return 	hdata.getAttribute();
	}

	public int findAllUsb(XCPDeviceData[] deviceDatas, int size, short[] matchers) {
		if (commPort instanceof HidPortShut) {
			return ((HidPortShut)commPort).findAllUsb(deviceDatas, size, matchers);
		}
		
		return 0;
	}
	
	public boolean expiredAll() {
		reportMap.invalidAll();
		return true;
	}
	
	/**
	 * Takes HID-side codes rather than XCP codes: the path key finds the field, and the matching
	 * XCP code is used only to check whether the item is a string type.
	 */
	public int i_Get(int getCode, XCPData data) {
		HIDData hdata = null;
		int rcode = XcpConstError.XCPERR_ACTIONNOTSUPPORTED;
		String xcpPathKey = HidConst2XcpPath.getXcpPathKey(getCode);
		if (xcpPathKey == null) {
			return rcode;
		}

		hdata = XcpPath2HidPath.getParsedHidData(pathData, xcpPathKey);
		if (hdata != null) {
			XcpDataItem xcpDataItem = null;
			int xcpCode = HidConst2XcpConst.getXcpConst(getCode);
			if (xcpCode != -1) {
				xcpDataItem = xcpItems.i_Get(xcpCode, 0, 0);
			}
		
			if ((xcpDataItem != null) && (xcpDataItem.getValueType() == 2)) { 
				rcode = getString(xcpDataItem, hdata, data);
			} else {
				rcode = getInt(getCode, hdata, data);
				if (rcode == XcpConstError.XCPERR_NOERROR) {
					// For integer reads the raw report value is replaced with the field's scaled
					// value.
					data.lValue = hdata.getScaledValue();
				}
			}			
		}
		
		return rcode;
	}
	
	/**
	 * Writes directly by HID code through setInt, with no XcpDataItem lookup.
	 */
	public int i_Set(int setCode, int value) {
		HIDData hdata = null;
		int rcode = XcpConstError.XCPERR_ACTIONNOTSUPPORTED;
		String xcpPathKey = HidConst2XcpPath.getXcpPathKey(setCode);
		if (xcpPathKey == null) {
			return rcode;
		}

		hdata = XcpPath2HidPath.getParsedHidData(pathData, xcpPathKey);
		if (hdata != null) {
			rcode = setInt(hdata, value);
		}

		return rcode;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}
	
	/**
	 * Manual check over serial port COM6 at 2400 baud; optFlag 0 forces the descriptor to be
	 * fetched from the device before the path message is logged.
	 */
	public static void main(String[] args) { 
		String sPort = "COM6";
		XcpShutDevice shut = new XcpShutDevice(sPort);
		int rcode = shut.search(0, sPort, "", 2400, 0, 0);
		if (rcode != 0) {
			System.out.println("search no");
			shut.close();
			return;
		}
		
		System.out.println(shut.commPort.getCommMes());
		
		shut.logPathMessage();
		shut.close();
	}
}
