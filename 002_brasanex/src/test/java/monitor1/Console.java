/*
 * Swaps System.out for an autoflushing UTF-8 buffer while main runs, restores the old stream in a
 * finally block even when main throws, and returns the captured text. Being synchronized keeps two
 * captures from overlapping.
 */
package monitor1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Runs a program's main and returns what it printed. */
public final class Console {
	private Console() {
	}

	public interface Main {
		void run() throws Exception;
	}

	public static synchronized String run(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
