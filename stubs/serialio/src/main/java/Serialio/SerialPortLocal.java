/*
 * Stand-in for Serialio.SerialPortLocal: a local serial port driven through jSerialComm.
 * A port name may stand for a device path through the setting serialio.port.<NAME>
 * (system property) or SERIALIO_PORT_<NAME> (environment), e.g. COM6 -> a pseudo-terminal.
 */
package Serialio;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Settings sit in a SerialConfig and reach jSerialComm only through applyConfig, which open calls
 * before opening and reset calls afterwards, so setters change nothing on an open port until
 * reset. The bit rate is an index into BIT_RATES, and the data bits are 5 plus their code. Reads
 * return at once with what is there, and writes block for up to timeoutTx ms. Whether DTR could be
 * raised at open decides what isSupported reports for modem lines. Signal, data, buffer and break
 * calls throw IOException while the port is closed.
 */
public class SerialPortLocal {
	public static final int[] BIT_RATES = { 110, 150, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400 };
	private static final String PROP_PREFIX = "serialio.port.";
	private static final String ENV_PREFIX = "SERIALIO_PORT_";

	private final SerialConfig config = new SerialConfig();
	private SerialPort port;
	private boolean modemLines;
	private volatile boolean readSinceRxBufCheck;
	private volatile boolean sendSinceTxBufEmpty;

	public static String[] getPortList() throws IOException {
		Set<String> names = new LinkedHashSet<>();
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith(PROP_PREFIX))
				names.add(key.substring(PROP_PREFIX.length()));
		}
		for (Map.Entry<String, String> e : System.getenv().entrySet()) {
			if (e.getKey().startsWith(ENV_PREFIX))
				names.add(e.getKey().substring(ENV_PREFIX.length()));
		}
		for (SerialPort p : SerialPort.getCommPorts())
			names.add(p.getSystemPortPath());
		return names.toArray(new String[0]);
	}

	static String devicePath(String name) {
		String path = System.getProperty(PROP_PREFIX + name);
		if (path == null)
			path = System.getenv(ENV_PREFIX + name);
		return path != null ? path : name;
	}

	public SerialConfig getConfig() { return config; }
	public void setPortName(String name) { config.setPortName(name); }
	public String getPortName() { return config.getPortName(); }
	public int getBitRate() { return config.getBitRate(); }
	public void setBitRate(int code) { config.setBitRate(code); }
	public int getDataBits() { return config.getDataBits(); }
	public void setDataBits(int code) { config.setDataBits(code); }
	public int getStopBits() { return config.getStopBits(); }
	public void setStopBits(int code) { config.setStopBits(code); }
	public int getParity() { return config.getParity(); }
	public void setParity(int code) { config.setParity(code); }
	public int getHandshake() { return config.getHandshake(); }
	public void setHandshake(int handshake) { config.setHandshake(handshake); }
	public int getTimeoutRx() { return config.getTimeoutRx(); }
	public int getTimeoutTx() { return config.getTimeoutTx(); }

	public synchronized boolean isOpen() {
		return port != null;
	}

	public synchronized void open() throws IOException {
		if (port != null)
			return;
		String path = devicePath(config.getPortName());
		SerialPort p = SerialPort.getCommPort(path);
		applyConfig(p);
		if (!p.openPort())
			throw new IOException("Cannot open " + config.getPortName() + " (" + path + "), error " + p.getLastErrorCode());
		p.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 0, config.getTimeoutTx());
		// opening raises DTR; a port without modem control lines (a pseudo-terminal) refuses it
		modemLines = p.setDTR();
		port = p;
	}

	// applies the current settings to the open port
	public synchronized void reset() throws IOException {
		if (port == null)
			throw new IOException(config.getPortName() + ": not open");
		if (!applyConfig(port))
			throw new IOException(config.getPortName() + ": settings refused");
	}

	private boolean applyConfig(SerialPort p) {
		int stop = config.getStopBits() == 1 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT;
		int hs = config.getHandshake();
		int flow = ((hs & 0x10) != 0 ? SerialPort.FLOW_CONTROL_RTS_ENABLED : 0)
				| ((hs & 0x20) != 0 ? SerialPort.FLOW_CONTROL_CTS_ENABLED : 0)
				| ((hs & 0x40) != 0 ? SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED : 0)
				| ((hs & 0x80) != 0 ? SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED : 0);
		p.setComPortParameters(BIT_RATES[config.getBitRate()], 5 + config.getDataBits(), stop, config.getParity());
		return p.setFlowControl(flow);
	}

	public synchronized void close() throws IOException {
		if (port != null) {
			SerialPort p = port;
			port = null;
			if (!p.closePort())
				throw new IOException(config.getPortName() + ": close failed");
		}
	}

	public boolean isSupported(String what) {
		switch (what) {
			case "setDTR": case "setRTS": case "sigCD": case "sigCTS": case "sigDSR": case "sigRing":
				return modemLines;
			case "rxReadyCount": case "txBufCount":
				return true;
			default:
				return false;
		}
	}

	private SerialPort openPort() throws IOException {
		SerialPort p = port;
		if (p == null)
			throw new IOException(config.getPortName() + ": not open");
		return p;
	}

	public void setDTR(boolean on) throws IOException {
		SerialPort p = openPort();
		if (!(on ? p.setDTR() : p.clearDTR()))
			throw new IOException(config.getPortName() + ": DTR not supported");
	}

	public void setRTS(boolean on) throws IOException {
		SerialPort p = openPort();
		if (!(on ? p.setRTS() : p.clearRTS()))
			throw new IOException(config.getPortName() + ": RTS not supported");
	}

	public boolean sigCTS() throws IOException { return openPort().getCTS(); }
	public boolean sigDSR() throws IOException { return openPort().getDSR(); }
	public boolean sigRing() throws IOException { return openPort().getRI(); }
	public boolean sigCD() throws IOException { return openPort().getDCD(); }
	// line errors are not reported through this port
	public boolean sigBreak() throws IOException { openPort(); return false; }
	public boolean sigFrameErr() throws IOException { openPort(); return false; }
	public boolean sigOverrun() throws IOException { openPort(); return false; }
	public boolean sigParityErr() throws IOException { openPort(); return false; }

	public void sendBreak(int millis) throws IOException {
		SerialPort p = openPort();
		if (!p.setBreak())
			throw new IOException(config.getPortName() + ": break not supported");
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			p.clearBreak();
		}
	}

	public int rxReadyCount() throws IOException {
		int n = openPort().bytesAvailable();
		if (n < 0)
			throw new IOException(config.getPortName() + ": read error");
		return n;
	}

	public int txBufCount() throws IOException {
		int n = openPort().bytesAwaitingWrite();
		if (n < 0)
			throw new IOException(config.getPortName() + ": write error");
		return n;
	}

	// waits up to the transmit timeout for the output to drain; returns what is still queued
	public int txFlush() throws IOException {
		long end = System.currentTimeMillis() + config.getTimeoutTx();
		int n;
		while ((n = txBufCount()) > 0 && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return n;
	}

	public boolean readSinceRxBufCheck() { return readSinceRxBufCheck; }
	public void clearReadSinceRxBufCheck() { readSinceRxBufCheck = false; }
	public boolean sendSinceTxBufEmpty() { return sendSinceTxBufEmpty; }
	public void clearSendSinceTxBufEmpty() { sendSinceTxBufEmpty = false; }

	// reads what is there now, without waiting
	public int getData(byte[] buf, int off, int len) throws IOException {
		int n = openPort().readBytes(buf, len, off);
		if (n < 0)
			throw new IOException(config.getPortName() + ": read error");
		if (n > 0)
			readSinceRxBufCheck = true;
		return n;
	}

	public void putData(byte[] buf, int off, int len) throws IOException {
		int n = openPort().writeBytes(buf, len, off);
		if (n != len)
			throw new IOException(config.getPortName() + ": write error");
		sendSinceTxBufEmpty = true;
	}
}
