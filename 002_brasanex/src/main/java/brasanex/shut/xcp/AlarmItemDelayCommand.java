/*
 * Alarm item with getCode 1 whose value is true once the raw value reaches the rate.
 */
package brasanex.shut.xcp;

import brasanex.serial.xcp.XCPData;

/** 值达到 rate 时报警 */
public class AlarmItemDelayCommand extends MeterAlarmItem {
	public AlarmItemDelayCommand(int option1, String xcpPath) {
		super(1, option1, xcpPath);
	}

	@Override
	public void fillData(int value, XCPData data) {
		data.varType = 6;
		data.boolValue = value >= getRate();
	}
}
