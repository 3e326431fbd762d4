/*
 * Wraps the native USB HID calls of LibUsb around one device handle. A device is opened either by
 * the first match against the MATCHERS vendor/product pairs or by enumeration index and serial
 * number. The getters and report calls then pass the stored handle to native code. A handle of 0
 * means closed, and every accessor checks for it before calling native code. A static lock
 * serialises searches and opens across instances, and each open closes any earlier handle first.
 */
package brasanex.lib;

import cn.hutool.core.thread.ThreadUtil;

import java.io.IOException;

import brasanex.serial.xcp.XCPDeviceData;

public class DeviceUsb extends LibUsb implements PowerDeviceId
{
	public static final int TYPE_REPORT = 0x01;
	public static final int TYPE_FEATURE = 0x02;
	public static final int TYPE_DESCHID = 0x03;
	public static final int TYPE_DESCREPORT = 0x04;

	public static final int TYPE_STRING = 0x05;

	/**
	 * Native open calls return 0 on failure, so 0 also marks a closed device.
	 */
	private static final long HANDLE_INVALID = 0;

	private long handle;
	/**
	 * Supplies the vendor id and serial number that openOneDevice(int) passes to native openUsb;
	 * the second constructor replaces it outright.
	 */
	private XCPDeviceData deviceData = new XCPDeviceData();

	// vendor id / product id pairs
	private static final short[] MATCHERS =
	{
		(short) 0x06DA, (short) 0xFFFF,
		(short) 0x0592, (short) 0xFFFF,
		(short) 0x0463, (short) 0xFFFF,
		(short) 0x2E66, (short) 0x0000,
	};

	/**
	 * The lock is static, so openDevice, findAllUsb and openOneDevice calls from every DeviceUsb
	 * instance exclude one another.
	 */
	private static Object usbSearchLock = new Object();

	public DeviceUsb(){
	}

	public DeviceUsb(XCPDeviceData deviceData){
		this.deviceData = deviceData;
	}

	public boolean openDevice()
	{
		synchronized(usbSearchLock){
			closeDevice();
			// The pair count is 8 / 2 = 4, one per vendor/product pair in MATCHERS.
			this.handle = super.open(MATCHERS, MATCHERS.length/2);
			if( this.handle == HANDLE_INVALID){
				// There is one retry after 12 seconds, and the lock is still held, so other
				// threads' searches and opens wait the full delay; a second failure leaves the
				// handle at 0 and returns false.
				ThreadUtil.safeSleep(12000L);
				this.handle = super.open(MATCHERS, MATCHERS.length/2);
			}
			return handle != HANDLE_INVALID;
		}
	}

	public void closeDevice()
	{
		// Closing twice is harmless, and resetting to 0 keeps later accessors from passing a
		// closed native handle.
		if (handle != HANDLE_INVALID)
		{
			close(handle);
			handle = HANDLE_INVALID;
		}
	}

	public boolean isOpen()
	{
		return handle != HANDLE_INVALID;
	}

	public short getVendorId()
	{
		// Returns 0 rather than a vendor id while no device is open.
		if (handle == HANDLE_INVALID)
			return 0;

		return getVendorId(handle);
	}

	public short getProductId()
	{
		if (handle == HANDLE_INVALID)
			return 0;

		return getProductId(handle);
	}

	public int getHidDesc(byte[] bufferDesc, int bufferLen)
	{
		// -1 signals that no device is open; any other value comes straight from native code.
		if (handle == HANDLE_INVALID)
			return -1;

		return getHidDesc(handle, bufferDesc, bufferLen);
	}

	public int getReportDesc(byte[] bufferDesc, int bufferLen)
	{
		if (handle == HANDLE_INVALID)
			return -1;

		return getReportDesc(handle, bufferDesc, bufferLen);
	}

	public int getReport(int type, int reportId, byte[] buffer, int bufferLen)
	{
		if (handle == HANDLE_INVALID)
			return -1;

		return getReport(handle, type, reportId, buffer, bufferLen);
	}

	public int setReport(int type, int reportId, byte[] buffer, int bufferLen)
	{
		if (handle == HANDLE_INVALID)
			return -1;

		return setReport(handle, type, reportId, buffer, bufferLen);
	}

	public int getIndexString(int index, byte[] bufferDesc, int bufferLen)
	{
		if (handle == HANDLE_INVALID)
			return -1;

		return getIndexString(handle, index, bufferDesc, bufferLen);
	}

	public int findAllUsb(XCPDeviceData[] datas, int size, short[] matchers)
	{
		synchronized(usbSearchLock){
			// The pair count is derived from the given array, so it must hold an even number of
			// entries with the vendor id first in each pair; size is the capacity of datas.
			return findUsb(datas, size, matchers, matchers.length / 2);
		}
	}

	public int findAllUsb(XCPDeviceData[] datas, int size)
	{
		synchronized(usbSearchLock){
			return findUsb(datas, size, MATCHERS, MATCHERS.length / 2);
		}
	}

	public boolean openOneDevice(int vendorId, int deviceIndex, String serialNumber){
		synchronized(usbSearchLock){
			// These values overwrite the shared deviceData before the open, so they persist for
			// later openOneDevice(int) calls.
			deviceData.setVendorId(vendorId);
			deviceData.setSerialNumber(serialNumber);
			return openOneDevice(deviceIndex);
		}
	}

	public boolean openOneDevice(int deviceIndex){
		synchronized(usbSearchLock){
			closeDevice();
			// A null serial is replaced by an empty string before it reaches native code.
			if(deviceData.getSerialNumber() ==null){
				deviceData.setSerialNumber("");
			}
			this.handle = super.openUsb(deviceData.getVendorId(), deviceIndex, deviceData.getSerialNumber(), MATCHERS, MATCHERS.length / 2);
			return handle != HANDLE_INVALID;
		}
	}

	/**
	 * 安装LIBUSB 驱动
	 */
	public void installLibUSBDriver()
	{

		// Windows sets PROCESSOR_ARCHITEW6432 when a 32-bit process runs on 64-bit Windows, so it
		// takes priority to give the real OS architecture; when neither variable is set, no branch
		// matches and nothing is installed.
		String osarch = System.getenv("PROCESSOR_ARCHITEW6432");
		if(osarch == null) osarch = System.getenv("PROCESSOR_ARCHITECTURE");
		if(osarch == null) osarch = "";
		System.out.println("os archit="+osarch);
		if(osarch.toLowerCase().equals("x86")){
			String exeFullName = ".\\libUSB_driver\\install-filter-x86.exe";
			// Start-Process with -verb RunAs asks Windows to run the installer elevated, and the
			// comma-separated string becomes its argument list naming the HID vendor/product ids
			// to filter.
			String[] startCommandScript = new String[]{"powershell.exe","Start-Process",
								exeFullName,"--all-devices, install, --device=HID\\Vid_06da.Pid_ffff, --device=HID\\Vid_0592.Pid_ffff, --device=HID\\Vid_0463.Pid_ffff, --device=HID\\Vid_2E66.Pid_0201, --device=HID\\Vid_2E66.Pid_0202, --device=HID\\Vid_2E66.Pid_0203","-verb","RunAs"};

			processCmd(startCommandScript);
		}else if(osarch.toLowerCase().equals("ia64")){
			String exeFullName = ".\\libUSB_driver\\install-filter-ia64.exe";
			String[] startCommandScript = new String[]{"powershell.exe","Start-Process",
									exeFullName,"--all-devices, install, --device=HID\\Vid_06da.Pid_ffff, --device=HID\\Vid_0592.Pid_ffff, --device=HID\\Vid_0463.Pid_ffff, --device=HID\\Vid_2E66.Pid_0201, --device=HID\\Vid_2E66.Pid_0202, --device=HID\\Vid_2E66.Pid_0203","-verb","RunAs"};

			processCmd(startCommandScript);

		}else if(osarch.toLowerCase().equals("amd64")){
			String exeFullName = ".\\libUSB_driver\\install-filter-amd64.exe";
			String[] startCommandScript = new String[]{"powershell.exe","Start-Process",
									exeFullName,"--all-devices, install, --device=HID\\Vid_06da.Pid_ffff, --device=HID\\Vid_0592.Pid_ffff, --device=HID\\Vid_0463.Pid_ffff, --device=HID\\Vid_2E66.Pid_0201, --device=HID\\Vid_2E66.Pid_0202, --device=HID\\Vid_2E66.Pid_0203","-verb","RunAs"};

			processCmd(startCommandScript);
		}
	}

	private static void processCmd( String[] strCommand)
	{
		try{
			// Starts the process without waiting for it or reading its output; a launch failure is
			// only printed.
			new ProcessBuilder(strCommand).start();

		}catch(IOException ex){
			ex.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception
	{
		DeviceUsb usb = new DeviceUsb();
		//install usb driver
		String os = System.getProperty("os.name");
		System.out.println("os name="+os);
		// This is the same Windows test LibUsb uses to load libUSB_Win, so only those systems get
		// the filter driver; the 5 s sleep gives the launched installer time before enumeration.
		if(os.toLowerCase().contains("windows") && !os.toLowerCase().contains("xp") && !os.contains("2003")){
			usb.installLibUSBDriver();
			try {
				 Thread.sleep(5000);
			} catch (Exception e) {
				 e.printStackTrace();
			}
		}

		int maxUsbdevice = 32;
		XCPDeviceData[] datas = new XCPDeviceData[maxUsbdevice];
		for (int i = 0; i < maxUsbdevice; i++)
		{
			datas[i] = new XCPDeviceData();
		}

		// Fills up to 32 preallocated entries; the return value is used as the count, so only the
		// first usbNumber entries are read below.
		int usbNumber = usb.findUsb(datas, maxUsbdevice, MATCHERS, MATCHERS.length / 2);
		System.out.println("readFromUsb,number=" + usbNumber);

		for ( int i = 0; i < usbNumber; i++){
			System.out.println("readFromUsb read, vendorId=" + datas[i].getVendorId() + ",serialNo=" + datas[i].getSerialNumber() );

			//open this usb device
			boolean usbopen = usb.openOneDevice(i);
			System.out.println("i= "+ i+ " usbopen="+usbopen);
			byte[] buffer = new byte[40 * 1024];
			int reportlen = usb.getReportDesc(buffer, 40*1024);
			System.out.println("i= "+ i+ "report length ="+reportlen);
		}
	}
}
