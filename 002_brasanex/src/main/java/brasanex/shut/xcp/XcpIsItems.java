/*
 * Answers boolean status queries by mapping each supported query code to getValue reads on the
 * device; unlisted codes return the device's not-supported code.
 */
package brasanex.shut.xcp;

import brasanex.serial.xcp.XCPData;
import brasanex.serial.xcp.XcpConstAlarm;
import brasanex.serial.xcp.XcpConstError;
import brasanex.serial.xcp.XcpConstInt;

public class XcpIsItems implements XcpConstInt, XcpConstAlarm {
	private final static int[] acFails = { 6, 7, 8, 57 };
	
	
	public static int i_IS(int isCode, XCPData data, XcpShutDevice commDevice) {
		int rcode = commDevice.getNotSupport(1);
		if (isCode == 2) {
			try {
				// Returns at the first listed read that succeeds and reports true; an exception
				// ends the loop as a read error.
				for (int i = 0; i < acFails.length; i++) {
					rcode = commDevice.getValue(1, acFails[i], 
							0, 0, data);
					if ((rcode == XcpConstError.XCPERR_NOERROR) && data.getBooleanValue()) {
						return rcode;
					}
				}
			} catch (Exception e) {
				rcode = XcpConstError.XCPERR_READERROR;
			}
			
			// No read reported true, so data is set to false; rcode keeps the last read's status.
			data.varType = 6;
			data.boolValue = false;
		} else if (isCode == 7) {
			rcode = commDevice.getValue(1, 56, 
					0, 0, data);
		} else if (isCode == 9) {
			rcode = commDevice.getValue(1, 143, 
					0, 0, data);
		} else if (isCode == 11) {
			rcode = commDevice.getValue(1, 25, 
					0, 0, data);
		} else if (isCode == 18) {
			rcode = commDevice.getValue(1, 500, 
					0, 0, data);
		}

		return rcode;
	}

}
