/* Stand-in for Serialio.SerOutputStream: writes to a SerialPortLocal. */
package Serialio;

import java.io.IOException;
import java.io.OutputStream;

public class SerOutputStream extends OutputStream {
	private final SerialPortLocal port;

	public SerOutputStream(SerialPortLocal port) {
		this.port = port;
	}

	@Override
	public void write(int b) throws IOException {
		port.putData(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		port.putData(b, off, len);
	}
}
