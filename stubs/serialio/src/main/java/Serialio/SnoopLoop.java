/*
 * Stand-in for Serialio.SnoopLoop: a daemon thread that reads the stream every period ms, hands
 * each chunk to its listener, and lets a caller wait for a byte pattern in what it reads.
 */
package Serialio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class SnoopLoop extends Thread {
	private final SnoopLoopListener listener;
	private final InputStream in;
	private final int period;
	private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
	private int mark;	// data before this index was matched or passed over
	private volatile boolean aborted;

	public SnoopLoop(SnoopLoopListener listener, InputStream in, int period) {
		super("SnoopLoop");
		this.listener = listener;
		this.in = in;
		this.period = period;
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		byte[] buf = new byte[512];
		while (!aborted) {
			try {
				int n = in.available() > 0 ? in.read(buf, 0, buf.length) : 0;
				if (n > 0) {
					synchronized (this) {
						seen.write(buf, 0, n);
						notifyAll();
					}
					listener.snoopLoopEvent(buf, n);
				}
				Thread.sleep(period);
			} catch (IOException | InterruptedException e) {
				if (aborted)
					break;
			}
		}
	}

	/** Returns the ms waited until waitData was read, or -1 if it was not read within tmo ms. */
	public synchronized int waitFor(byte[] waitData, int tmo) throws InterruptedException {
		long start = System.currentTimeMillis();
		String pattern = new String(waitData, StandardCharsets.ISO_8859_1);
		while (true) {
			String text = seen.toString(StandardCharsets.ISO_8859_1);
			int at = text.indexOf(pattern, mark);
			if (at >= 0) {
				mark = at + pattern.length();
				return (int) (System.currentTimeMillis() - start);
			}
			long left = start + tmo - System.currentTimeMillis();
			if (left <= 0 || aborted)
				return -1;
			wait(left);
		}
	}

	public void abort() {
		aborted = true;
		interrupt();
	}
}
