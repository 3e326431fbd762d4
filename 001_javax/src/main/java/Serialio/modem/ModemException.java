/* Stand-in for the Serialio modem library's ModemException, kept beside Modem in its package: a failed modem request. */
package Serialio.modem;

import java.io.IOException;

public class ModemException extends IOException {
	private static final long serialVersionUID = 1L;

	public ModemException(String msg) {
		super(msg);
	}
}
