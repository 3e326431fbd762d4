/*
 * Stand-in for Serialio.SerInputStream: reads a SerialPortLocal with the javax.comm receive rules
 * (threshold: bytes to wait for; timeout in ms, 0 = none; framing byte ends a read, -1 = off).
 */
package Serialio;

import java.io.IOException;
import java.io.InputStream;

public class SerInputStream extends InputStream {
	private final SerialPortLocal port;
	private volatile int rcvThreshold = 1;
	private volatile int rcvTimeout = 0;
	private volatile int rcvFrameChar = -1;

	public SerInputStream(SerialPortLocal port) {
		this.port = port;
	}

	public int getRcvThreshold() { return rcvThreshold; }
	public void setRcvThreshold(int thresh) { rcvThreshold = thresh; }
	public int getRcvTimeout() { return rcvTimeout; }
	public void setRcvTimeout(int tmo) { rcvTimeout = tmo; }
	public int getRcvFrameChar() { return rcvFrameChar; }
	public void setRcvFrameChar(int ch) { rcvFrameChar = ch; }

	@Override
	public int available() throws IOException {
		return port.rxReadyCount();
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) == 1 ? (b[0] & 0xFF) : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		int want = Math.min(len, Math.max(rcvThreshold, 1));
		int timeout = rcvTimeout;
		long end = System.currentTimeMillis() + timeout;
		while (port.rxReadyCount() < want) {
			if (timeout > 0 && System.currentTimeMillis() >= end)
				break;
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		int frame = rcvFrameChar;
		if (frame < 0)
			return port.getData(b, off, Math.min(len, port.rxReadyCount()));
		int n = 0;
		byte[] one = new byte[1];
		while (n < len && port.getData(one, 0, 1) == 1) {
			b[off + n++] = one[0];
			if ((one[0] & 0xFF) == frame)
				break;
		}
		return n;
	}
}
