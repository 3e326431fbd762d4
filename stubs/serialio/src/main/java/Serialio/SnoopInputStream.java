/*
 * Stand-in for Serialio.SnoopInputStream: passes data through and tells each registered listener
 * when its pattern appears in the data read since it was registered (or since its last match).
 */
package Serialio;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each listener buffers the bytes read and compares them as ISO-8859-1 text, uppercased unless
 * matchCase is set. On a match, the whole buffer goes to the listener and is then cleared.
 */
public class SnoopInputStream extends FilterInputStream {
	private static final class Snoop {
		final SnoopListener listener;
		final String pattern;
		final boolean matchCase;
		final ByteArrayOutputStream seen = new ByteArrayOutputStream();

		Snoop(SnoopListener listener, String pattern, boolean matchCase) {
			this.listener = listener;
			this.pattern = matchCase ? pattern : pattern.toUpperCase(Locale.ROOT);
			this.matchCase = matchCase;
		}
	}

	private final List<Snoop> snoops = new CopyOnWriteArrayList<>();

	public SnoopInputStream(InputStream in) {
		super(in);
	}

	public void addSnoop(SnoopListener listener, String pattern, boolean matchCase) {
		snoops.add(new Snoop(listener, pattern, matchCase));
	}

	public void removeSnoop(SnoopListener listener) {
		snoops.removeIf(s -> s.listener == listener);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0)
			snoop(new byte[] { (byte) b }, 0, 1);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0)
			snoop(b, off, n);
		return n;
	}

	private void snoop(byte[] b, int off, int n) {
		for (Snoop s : snoops) {
			if (!snoops.contains(s))
				continue;	// removed by an earlier listener of this chunk
			s.seen.write(b, off, n);
			String text = s.seen.toString(StandardCharsets.ISO_8859_1);
			if (!s.matchCase)
				text = text.toUpperCase(Locale.ROOT);
			if (text.contains(s.pattern)) {
				byte[] data = s.seen.toByteArray();
				s.seen.reset();
				s.listener.snoopEvent(data);
			}
		}
	}
}
