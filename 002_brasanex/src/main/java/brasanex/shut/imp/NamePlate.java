package brasanex.shut.imp;

import brasanex.serial.xcp.XCPData;
import brasanex.serial.xcp.XcpConstInt;
import brasanex.shut.parser.HIDPathData;
import brasanex.shut.xcp.XcpPath2HidPath;

/** What the device tells of itself once its report descriptor is parsed: its switchable outlets. */
public class NamePlate {
	private static final String[] OUTLET_PATHS = { "XCPMGE_OUTLET1_DLYBFSHUTDOWN", "XCPMGE_OUTLET2_DLYBFSHUTDOWN",
			"XCPMGE_OUTLET3_DLYBFSHUTDOWN", "XCPMGE_OUTLET4_DLYBFSHUTDOWN" };

	private int numOutlets;

	// counts the outlets whose shutdown delay the descriptor declares
	public void setNumOutlets(HIDPathData pathData) {
		int n = 0;
		for (String path : OUTLET_PATHS) {
			if (XcpPath2HidPath.getParsedHidData(pathData, path) != null) {
				n++;
			}
		}
		numOutlets = n;
	}

	public int getNumOutlets() {
		return numOutlets;
	}

	/** Answers the get codes the name plate holds; false for all others. */
	public boolean i_Get(int getCode, XCPData data) {
		if (getCode == XcpConstInt.XCPGET_CONTROLOUTPUTS) {
			data.varType = 2;
			data.lValue = numOutlets;
			return true;
		}
		return false;
	}
}
