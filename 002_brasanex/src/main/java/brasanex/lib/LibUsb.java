/*
 * Declares the native USB HID entry points and, when the class is initialised, loads the native
 * library that provides them. The library is picked from the os.name, os.arch and os.version
 * system properties. DeviceUsb extends this class, so first use of DeviceUsb triggers the load. A
 * failed load propagates as an error from class initialisation.
 */
package brasanex.lib;

import brasanex.serial.xcp.XCPDeviceData;
import brasanex.tool.OSystem;

class LibUsb
{
  static {
    String osname = System.getProperty("os.name");
    String osarch = System.getProperty("os.arch");
    String oversion = System.getProperty("os.version");

    if (oversion == null)
      oversion = "";

    // Upper-casing makes the ESX check below case-insensitive.
    oversion = oversion.toUpperCase();

	  if (osname.equalsIgnoreCase("Solaris") || osname.equalsIgnoreCase("SunOS")) {
		  if (osarch.equalsIgnoreCase("x86"))
			  System.loadLibrary("shuthidSolarisX86");
		  else
			  System.loadLibrary("shuthidSolarisSparc");
	  }
	  else if (oversion.indexOf("ESX") >= 0) {
		  // Throwable is caught so that a missing or incompatible library falls back to the 310
		  // variant; if that load also fails, its error escapes.
		  try {
			  System.loadLibrary("shuthidEsx");
		  }
		  catch (Throwable t) {
			  System.out.println("====" + t.toString() + ", load: shuthidEsx310====");
			  System.loadLibrary("shuthidEsx310");
		  }
	  }
	  else if (osname.equalsIgnoreCase("Linux") && osarch.equals("amd64")) {
		  try {
			  System.loadLibrary("shuthidAmd");
		  }
		  catch (Throwable t) {
			  System.out.println("====" + t.toString() + ", load: shuthidAmd310====");
			  System.loadLibrary("shuthidAmd310");
		  }
	  }
	  else if (osname.contains("Windows")) {
		  // Windows XP and 2003 load hidpd; other Windows versions load libUSB_Win, which
		  // DeviceUsb.main pairs with the filter-driver install.
		  if(osname.toLowerCase().contains("xp") || osname.contains("2003")){
				System.loadLibrary("hidpd");
			}else{
				System.loadLibrary("libUSB_Win");
			}
	  	}
	  else {
	  if (OSystem.isMac() && OSystem.isUpperOrEqualVersion(10,5))
		  System.loadLibrary("shuthidMacOSX");
	  else
		  System.loadLibrary("shuthid");
	  }
  }

  /**
   * Returns a device handle, or 0 on failure; numMatchers counts vendor/product pairs, not array
   * entries.
   */
  protected native long open(short[] matchers, int numMatchers);
  protected native void close(long handle);
  protected native short getVendorId(long handle);
  protected native short getProductId(long handle);
  protected native int getHidDesc(long handle, byte[] bufferDesc, int bufferLen);
  protected native int getReportDesc(long handle, byte[] bufferDesc, int bufferLen);
  protected native int getReport(long handle, int type, int reportId, byte[] buffer, int bufferLen);
  protected native int setReport(long handle, int type, int reportId, byte[] buffer, int bufferLen);
  protected native int getIndexString(long handle, int index, byte[] bufferDesc, int bufferLen);

  /**
   * DeviceUsb.main uses the return value as the number of filled entries in datas; openUsb returns
   * a handle that is 0 on failure, like open.
   */
  protected native int findUsb(XCPDeviceData[] datas, int size, short[] matchers, int matcherCount);
  protected native long openUsb(int vid, int index, String serialNumber, short[] matchers, int matcherCount);
}
