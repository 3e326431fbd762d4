/* Stand-in for the javax.comm API: CommPort, the base of the ports that CommPortIdentifier opens. */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {
	protected String name;
	CommPortIdentifier id;

	public String getName() {
		return name;
	}

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	// releases the port: the identifier may hand it to the next owner
	public void close() {
		if (id != null)
			id.closeNotifcation();
		name = null;
	}

	public abstract int getInputBufferSize();

	public abstract int getOutputBufferSize();

	public abstract int getReceiveFramingByte();

	public abstract int getReceiveThreshold();

	public abstract int getReceiveTimeout();

	public abstract boolean isReceiveFramingEnabled();

	public abstract boolean isReceiveThresholdEnabled();

	public abstract boolean isReceiveTimeoutEnabled();
}
