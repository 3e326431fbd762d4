/* Stand-in for the javax.comm API: SerialPort and its constants. */
package javax.comm;

import java.util.TooManyListenersException;

/**
 * Declares what a CommPort subclass must supply for a serial line: the line settings, set in one
 * call and read back one by one, the DTR and RTS outputs, the CTS, DSR, RI and CD inputs, and a
 * single event listener. The data-bit and stop-bit constants equal the counts they name, so
 * DATABITS_8 is simply 8, and the parity values run from 0 to 4.
 */
public abstract class SerialPort extends CommPort {
	public static final int DATABITS_5 = 5;
	public static final int DATABITS_6 = 6;
	public static final int DATABITS_7 = 7;
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int STOPBITS_2 = 2;
	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;
	public static final int PARITY_MARK = 3;
	public static final int PARITY_SPACE = 4;
	/**
	 * Each flow-control value is its own bit and NONE is zero, so an in mode and an out mode can
	 * be joined with |; for example, RTSCTS_IN | RTSCTS_OUT gives 3.
	 */
	public static final int FLOWCONTROL_NONE = 0;
	public static final int FLOWCONTROL_RTSCTS_IN = 1;
	public static final int FLOWCONTROL_RTSCTS_OUT = 2;
	public static final int FLOWCONTROL_XONXOFF_IN = 4;
	public static final int FLOWCONTROL_XONXOFF_OUT = 8;

	public abstract void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException;

	public abstract int getBaudRate();

	public abstract int getDataBits();

	public abstract int getStopBits();

	public abstract int getParity();

	public abstract int getFlowControlMode();

	public abstract void setDTR(boolean dtr);

	public abstract void setRTS(boolean rts);

	public abstract boolean isDTR();

	public abstract boolean isRTS();

	public abstract boolean isCTS();

	public abstract boolean isDSR();

	public abstract boolean isRI();

	public abstract boolean isCD();

	public abstract void addEventListener(SerialPortEventListener lsnr) throws TooManyListenersException;

	public abstract void removeEventListener();
}
