/*
 * Static helpers for the device protocol: an XOR checksum, sign extension of 1-, 2- or 3-byte
 * values and hex formatting of bytes, plus the shared 9-byte HID descriptor buffer.
 */
package brasanex.shut.imp;

import brasanex.shut.ConstShut;
import brasanex.shut.parser.ConstDescriptor;

public class ShutTool implements ConstShut, ConstDescriptor {
	public static byte[] descHid = new byte[9];

	public static byte calcCheckSum(byte[] buffer, int pos, int len) {
		int checksum = 0;
		for (int i = pos; i < pos + len; i++) {
			checksum = checksum ^ buffer[i];
		}
		return (byte) (checksum & 0xff);
	}

	/**
	 * Example: value 0xFF with size 1 has bit 7 set, so it becomes 0xFFFFFFFF, that is -1, while
	 * 0x7F stays 127; any other size returns value unchanged.
	 */
	public static int formatValue(int value, int size) {
		if (size == 1) {
			if ((value & 0x80) == 0x80) {
				value = value | 0xffffff00;
			}
		} else if (size == 2) {
			if ((value & 0x8000) == 0x8000) {
				value = value | 0xffff0000;
			}
		} else if (size == 3) {
			if ((value & 0x800000) == 0x800000) {
				value = value | 0xff000000;
			}
		}

		return value;
	}

	public static String getHex(byte[] buffer) {
		return getHex(buffer, 0, buffer.length);
	}

	public static String getHex(byte[] buffer, int pos, int length) {
		// Length is clipped to the bytes left after pos, so an overlong request stops at the array
		// end.
		if (length > buffer.length - pos) {
			length = buffer.length - pos;
		}

		StringBuffer str = new StringBuffer();
		for (int i = pos; i < pos + length; i++) {
			str.append(" ");
			str.append(twoHexString(buffer[i]));
		}

		return str.toString();
	}

	public static String twoHexString(int value) {
		String strValue = Integer.toHexString(value).toUpperCase();
		int len = strValue.length();
		if (len < 2) {
			return "0" + strValue;
		} else {
			// Negative bytes widen to eight hex digits, so -1 gives FFFFFFFF and only the last
			// two, FF, are kept.
			return strValue.substring(len - 2, len);
		}
	}

	public static String fourHexString(int value) {
		String strValue = "000" + Integer.toHexString(value).toUpperCase();
		int len = strValue.length();
		return strValue.substring(len - 4, len);
	}

}
