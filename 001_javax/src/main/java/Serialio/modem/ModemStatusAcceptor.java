/* Stand-in for the Serialio modem library's ModemStatusAcceptor, kept beside Modem in its package: receives its status messages. */
package Serialio.modem;

public interface ModemStatusAcceptor {
	void statusMsgEvent(String msg);
}
