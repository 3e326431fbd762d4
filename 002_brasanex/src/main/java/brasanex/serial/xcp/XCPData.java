/*
 * Holds one typed value from the native API, where varType selects the valid field: integer types
 * use lValue, float, double and time types use dValue, booleans use boolValue and byte arrays use
 * str. The getters convert between compatible kinds and otherwise throw XCPException naming the
 * type.
 */
package brasanex.serial.xcp;

/**
 * 返回Java_Return类型的结果，里面的高低有从属关系。 PW_ULONG_TYPE及PW_LONG_TYPE较小，PW_FLOAT_TYPE其次，PW_DOUBLE_TYPE及PW_TIMEVAL_TYPE最大。
 */
public class XCPData {
	public static final int PW_ULONG_TYPE = 1;
	public static final int PW_LONG_TYPE = 2;
	public static final int PW_FLOAT_TYPE = 3;
	public static final int PW_DOUBLE_TYPE = 4;
	public static final int PW_UBYTE_ARRAY_TYPE = 5;
	public static final int PW_BOOL_TYPE = 6;
	public static final int PW_TIMEVAL_TYPE = 7;

	public static final int PW_UBYTE_ARRAY_LEN = 123;

	public int varType;

	public long lValue;
	public double dValue;
	public boolean boolValue;
	public String str;

	public int attribute;

	// return boolean
	public boolean getBooleanValue() throws XCPException {
		if (varType == PW_BOOL_TYPE) {
			return boolValue;
		} else if (varType == PW_ULONG_TYPE || varType == PW_LONG_TYPE) {
			// Integer values count as true when nonzero, so 2 gives true and 0 gives false.
			return lValue != 0;
		}
		throw new XCPException(errorMessage());
	}

	// return long
	public long getLongValue() throws XCPException {
		if (varType == PW_ULONG_TYPE || varType == PW_LONG_TYPE) {
			return lValue;
		} else if (varType == PW_DOUBLE_TYPE || varType == PW_FLOAT_TYPE
				|| varType == PW_TIMEVAL_TYPE) {
			// Floating values are rounded half up, so 2.5 gives 3 and -2.5 gives -2.
			return Math.round(dValue);
		}
		throw new XCPException(errorMessage());
	}

	// return double
	public double getDoubleValue() throws XCPException {
		if (varType == PW_DOUBLE_TYPE || varType == PW_FLOAT_TYPE
				|| varType == PW_TIMEVAL_TYPE) {
			return dValue;
		} else if (varType == PW_ULONG_TYPE || varType == PW_LONG_TYPE) {
			return lValue;
		}
		throw new XCPException(errorMessage());
	}

	public String getStringValue() throws XCPException {
		// Only byte-array values give text, and no other type is converted to a string here.
		if (varType == PW_UBYTE_ARRAY_TYPE) {
			return str;
		}
		throw new XCPException(errorMessage());
	}

	private String errorMessage() {
		return "Invalid value type:" + varType;
	}

	@Override
	public String toString() {
		String result = "";
		if (varType == PW_BOOL_TYPE) {
			result += "bool=" + boolValue;
		} else if (varType == PW_ULONG_TYPE || varType == PW_LONG_TYPE) {
			result += "long=" + lValue;
		} else if (varType == PW_DOUBLE_TYPE || varType == PW_FLOAT_TYPE
				|| varType == PW_TIMEVAL_TYPE) {
			// Float, double and time values all print under the same float label.
			result += "float=" + dValue;
		} else if (varType == PW_UBYTE_ARRAY_TYPE) {
			result += "string=" + str;
		} else {
			result += "unrecognized type=" + varType;
		}
		return result;
	}
}
