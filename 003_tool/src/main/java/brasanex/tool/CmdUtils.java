/*
 * Runs external commands through the platform shell. getCmdResult waits for the command and
 * returns its trimmed combined output, while processCmd starts a program and returns at once.
 */
package brasanex.tool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public final class CmdUtils {

	private CmdUtils() {
	}

	// runs the command line in the system shell and returns what it printed, trimmed
	public static String getCmdResult(String command) throws IOException, InterruptedException {
		String[] shell = OSystem.isWin() ? new String[] { "cmd.exe", "/c", command } : new String[] { "sh", "-c", command };
		Process process = new ProcessBuilder(shell).redirectErrorStream(true).start();
		try (InputStream in = process.getInputStream()) {
			// Output is read to the end before waitFor, so a full pipe cannot stall the child;
			// stderr also arrives here because of redirectErrorStream.
			String out = new String(in.readAllBytes(), Charset.defaultCharset());
			process.waitFor();
			return out.trim();
		}
	}

	public static void processCmd(String[] command) {
		try {
			// Neither waits for the process nor reads its output, and a start failure is only
			// printed, so callers get no signal of it.
			new ProcessBuilder(command).start();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
