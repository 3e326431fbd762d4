/*
 * Holds one port's connection settings: name, protocol, port type, baud rate, data bits, parity,
 * stop bits and flow control. The defaults are a serial port at 2400 baud with no parity or flow
 * control. Identity rests on the port name alone, so equals and hashCode ignore every other
 * setting. getLine and parse convert the settings to and from one comma-separated line of eight
 * fields. The tested flag is not part of that line.
 */
package brasanex.serial;

import com.elneza.wp.common.core.utils.StrUtils;

import java.io.Serializable;
import java.util.List;

import javax.comm.SerialPort;

public class CommMessage implements Iofile, Serializable {
	private static final long serialVersionUID = 1L;

	public static final int COMMTYPE_PORT_SERIAL = 1;
	public static final int COMMTYPE_PORT_PARALLEL = 2;
	public static final int COMMTYPE_PORT_USB = 3;
	public static final int COMMTYPE_PORT_TCP = 4;

	public static final int PROTOCOL_UNKNOWN = 0x00;
	public static final int PROTOCOL_RS232 = 0x01;
	public static final int PROTOCOL_USB = 0x02;
	public static final int PROTOCOL_RS485 = 0x03;
	public static final int PROTOCOL_AS400 = 0x04;
	public static final int PROTOCOL_RELAY = 0x05;
	public static final int PROTOCOL_TCP232 = 0x06;
	public static final int PROTOCOL_TCP485 = 0x07;

	public static final String COMM_USB = "USB";

	// 搜索全部串口，包括485口
	public static final int SEARCH_ALL = 0x01;
	// 搜索除485 以外的口
	public static final int SEARCH_NO485 = 0x02;

	public static final int BAUDRATE_2400 = 2400;
	public static final int BAUDRATE_9600 = 9600;
	/**
	 * getBaudrates returns this array itself, so a caller that writes into it changes the list for
	 * everyone.
	 */
	private static final int BAUDRATES[] = { BAUDRATE_2400, BAUDRATE_9600 };

	public static int[] getBaudrates() {
		return BAUDRATES;
	}

	private String comm;
	private int protocol = PROTOCOL_UNKNOWN;
	private int commtype = COMMTYPE_PORT_SERIAL;
	private int baudrate = BAUDRATE_2400;
	private int databits = SerialPort.DATABITS_8;
	private int checktype = SerialPort.PARITY_NONE;
	private int stopbits = SerialPort.STOPBITS_1;
	private int control = SerialPort.FLOWCONTROL_NONE;
	private boolean tested;

	public CommMessage(String comm) {
		this.comm = comm;
	}

	@Override
	public boolean equals(Object anObject) {
		if (this == anObject)
			return true;
		if (anObject instanceof CommMessage temp) {
			return comm.equals(temp.comm);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return comm.hashCode();
	}

	@Override
	public String toString() {
		return "name=" + comm + ",commtype=" + commtype + ",protocol=" + protocol + ",baudreate=" + baudrate;
	}

	public String getComm() {
		return comm;
	}

	public void setComm(String comm) {
		this.comm = comm;
	}

	public int getCommtype() {
		return commtype;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public void setCommtype(int commtype) {
		this.commtype = commtype;
	}

	public int getBaudrate() {
		return baudrate;
	}

	public void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
	}

	public int getDatabits() {
		return databits;
	}

	public void setDatabits(int databits) {
		this.databits = databits;
	}

	public int getChecktype() {
		return checktype;
	}

	public void setChecktype(int checktype) {
		this.checktype = checktype;
	}

	public int getStopbits() {
		return stopbits;
	}

	public void setStopbits(int stopbits) {
		this.stopbits = stopbits;
	}

	public int getControl() {
		return control;
	}

	public void setControl(int control) {
		this.control = control;
	}

	public boolean isTested() {
		return tested;
	}

	public void setTested(boolean tested) {
		this.tested = tested;
	}

	@Override
	public String getLine() {
		// The field order must match the indices read in parse; an RS232 serial port at 9600 baud
		// starts "COM1,1,1,9600,".
		String line = comm + "," + protocol + "," + commtype + "," + baudrate + "," + databits + "," + checktype + "," + stopbits + "," + control;
		return line;
	}

	@Override
	public boolean parse(String line) {
		List<String> words = StrUtils.split(line, ",");
		// Rejects any line without exactly eight fields or with a blank port name, and leaves the
		// object unchanged.
		if (words.size() != 8 || words.getFirst().trim().isEmpty())
			return false;

		// Fields are assigned as they parse, so a bad number at index 3 returns false after comm,
		// protocol and commtype have already been overwritten.
		comm = words.getFirst();
		try {
			protocol = Integer.parseInt(words.get(1));
			commtype = Integer.parseInt(words.get(2));
			baudrate = Integer.parseInt(words.get(3));
			databits = Integer.parseInt(words.get(4));
			checktype = Integer.parseInt(words.get(5));
			stopbits = Integer.parseInt(words.get(6));
			control = Integer.parseInt(words.get(7));
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
}
