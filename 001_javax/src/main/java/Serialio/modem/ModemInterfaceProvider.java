/* Stand-in for the Serialio modem library's ModemInterfaceProvider, kept beside Modem (it names ModemEvent): what a Modem needs from its program. */
package Serialio.modem;

import java.io.IOException;

public interface ModemInterfaceProvider {
	void setDTR(boolean onOff) throws IOException;

	String getDevName();

	void modemEvent(ModemEvent me);
}
