/*
 * Defines a communication port: its open and close lifecycle, its CommMessage settings, serial
 * port and output stream, a cancellable protocol search, and plain and synchronous ComCommand
 * sending.
 */
package brasanex.serial;

import java.io.OutputStream;

import javax.comm.SerialPort;

import brasanex.serial.command.ComCommand;

public interface CommPort {
	public CommMessage getCommMes();

	public boolean isOpen();

	public boolean open();

	public void close();

	public SerialPort getSerialPort();

	public OutputStream getOutputStream();

	public boolean search(int searchmode, int protocolUPS);

	public void cancelSearch();

	public boolean isSearching();

	public void sendCommand(ComCommand command);

	public void syncSendCommand(ComCommand command);
}
