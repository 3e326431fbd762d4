/*
 * Static helpers for two alarm options that depend on output state. isSpecialItem picks them out.
 * getSpecialAlarm reads the output-off flag, then the item's own value, and forces the alarm false
 * when the output state rules it out.
 */
package brasanex.shut.xcp;

import brasanex.serial.xcp.XCPData;
import brasanex.serial.xcp.XcpConstAlarm;
import brasanex.serial.xcp.XcpConstError;
import brasanex.serial.xcp.XcpConstInt;
import brasanex.shut.parser.HIDData;

/** 与输出开关状态相关的特例报警项 */
public class AlarmSpecial implements XcpConstError, XcpConstInt, XcpConstAlarm {
	private AlarmSpecial(){
	}
	/** 是不是输出关闭状态的特例项 */
	public static boolean isSpecialItem(int getCode, int option1) {
		if (getCode != 1)
			return false;
		return option1 == 172 // nextOn
			|| option1 == 173; // shedOff
	}
	
	/** 是输出关闭状态的特例项，则按输出状态修正取得的报警值 */
	public static int getSpecialAlarm(XcpShutDevice device,
			int option1, XcpDataItem item, HIDData hdata, XCPData data) {
		// Any option other than 172 or 173 returns 32 with no device access.
		int rcode = 32;
		if (option1 == 172
				|| option1 == 173) {
			// Reads the output-off flag into data first. The item read at the next step overwrites
			// data, so upsOff must be taken before it.
			rcode = device.getBooleanValue(18, 0l, 0l, 0, data);
			if (rcode != 0)
				return rcode; // return error!
			try {
				boolean upsOff = data.getBooleanValue();
				rcode = device.getInt (item, hdata, data); // 取XCP值
				// Only a successful read is corrected: a true 172 alarm survives only while output
				// is off, a true 173 alarm only while it is on.
				if (rcode == 0) {
					// upsOff = true : output is OFF
					if (option1 == 172){
						if (!upsOff) // output is ON，报警为假
							data.boolValue = false;
					} else{
						if (upsOff) // output is OFF，报警为假
							data.boolValue = false;
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return rcode;
	}
}
