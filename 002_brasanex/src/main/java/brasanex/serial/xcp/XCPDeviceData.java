/*
 * Carries one device found by a USB scan (vendor id and name, device name and description, serial
 * number), with Lombok-generated accessors and a comma-separated text form.
 */
package brasanex.serial.xcp;

import lombok.Data;

/**
 * 对应Java_DeviceData类型的结果。
 */
@Data
public class XCPDeviceData {
	private int vendorId;
	private String vendorName;
	private String deviceName;
	private String deviceDesc;
	private String serialNumber;
	@Override
	public String toString() {
		String result = "vendorId="+vendorId
		+", vendorName="+vendorName
		+", deviceName="+deviceName
		+", deviceDesc="+deviceDesc
		+", serialNumber="+serialNumber;
		return result;
	}
}
