/*
 * Drives the serial link to the device: it finds a working baud rate by opening the port and
 * sending a sync command, and it can switch the device to 9600 or force it back to an initial
 * mode. Every command goes through sendCommand, which records it as curCommand before running it.
 * Retries are plain loops that stop on the first command reporting isReceived.
 */
package brasanex.shut.imp;

import javax.comm.SerialPort;

import brasanex.serial.CommMessage;
import brasanex.serial.command.ComCommand;
import brasanex.serial.imp.CommPortRun;
import brasanex.shut.com.ComSetBaudRate9600;
import brasanex.shut.com.ComShut;
import brasanex.shut.com.ComShutEsc;
import brasanex.shut.com.ComShutInit;
import brasanex.shut.com.ComSync;

public class CommPortShut extends CommPortRun {
	private static final long serialVersionUID = 1L;
	public static final int REPORT_SIZE = 255;
	/**
	 * Fixed 255-byte scratch buffer handed out by getReportBuf; it is only assigned here.
	 */
	private byte[] reportBuf = new byte[REPORT_SIZE];

	public CommPortShut(CommMessage commMes) {
		super(commMes);
		this.commMes.setProtocol(1);
	}

	public byte[] getReportBuf() {
		return reportBuf;
	}

	@Override
	public boolean open() {
		if (super.open()) {
			return true;
		}

		return false;
	}

	private void printSerial(SerialPort serialPort) {
		System.out.println("serial getBaudRate=" + serialPort.getBaudRate());
		System.out.println("serial getDataBits=" + serialPort.getDataBits());
		System.out.println("serial getFlowControlMode=" + serialPort.getFlowControlMode());
		System.out.println("serial getInputBufferSize=" + serialPort.getInputBufferSize());
		System.out.println("serial getName=" + serialPort.getName());
		System.out.println("serial getOutputBufferSize=" + serialPort.getOutputBufferSize());
		System.out.println("serial getParity=" + serialPort.getParity());
		System.out.println("serial getReceiveFramingByte=" + serialPort.getReceiveFramingByte());
		System.out.println("serial getReceiveThreshold=" + serialPort.getReceiveThreshold());
		System.out.println("serial getReceiveTimeout=" + serialPort.getReceiveTimeout());
		System.out.println("serial getStopBits=" + serialPort.getStopBits());

		System.out.println("serial isCD=" + serialPort.isCD());
		System.out.println("serial isCTS=" + serialPort.isCTS());
		System.out.println("serial isDSR=" + serialPort.isDSR());
		System.out.println("serial isDTR=" + serialPort.isDTR());
		System.out.println("serial isRI=" + serialPort.isRI());
		System.out.println("serial isRTS=" + serialPort.isRTS());

		System.out.println("serial isReceiveFramingEnabled=" + serialPort.isReceiveFramingEnabled());
		System.out.println("serial isReceiveThresholdEnabled=" + serialPort.isReceiveThresholdEnabled());
		System.out.println("serial isReceiveTimeoutEnabled=" + serialPort.isReceiveTimeoutEnabled());
	}

	public void setCurCommand(ComCommand command) {
		curCommand = command;
	}

	@Override
	public boolean search(int type, int baudrate) {
		//if curSerial is open, then close it first
		close();
		commMes.setProtocol(1);
		// A baudrate of 0 tries every rate from CommMessage.getBaudrates in order and keeps the
		// first that answers a sync; any other value tries just that rate.
		if (baudrate == 0) {
			int[] rates = CommMessage.getBaudrates();
			for (int i = 0; i < rates.length; i++) {
				int b = rates[i];
				if (search(b)) {
					return true;
				}
			}
		} else {
			if (search(baudrate)) {
				return true;
			}
		}

		// Reached only when no rate answered, so the port ends closed after a failed search.
		close();
		return false;
	}

	/**
	 * Sets the rate, opens and syncs; on either failure the port is closed so the next rate starts
	 * from a closed port.
	 */
	private boolean search(int baudrate) {
		commMes.setBaudrate(baudrate);
		if (!open()) {
			close();
			return false;
		}

		if (!sendShutSync()) {
			close();
			return false;
		}

		return true;
	}

	public void sendCommand(ComCommand command) {
		// Stored first so curCommand names this command while its sendCommand runs.
		curCommand = command;
		command.sendCommand(this);
	}

	public boolean sendShutSync() {
		// Up to four sends of the same ComSync object; the first one reporting received ends the
		// loop with true.
		int MAX_TRY_SYNC = 4;
		ComCommand cmd = new ComSync();
		for (int i = 0; i < MAX_TRY_SYNC; i++) {
			sendCommand(cmd);
			if (cmd.isReceived()) {
				return true;
			}
		}

		return false;
	}

	public boolean sendShutEsc() {
		int MAX_TRY_SYNC = 4;
		ComCommand cmd = new ComShutEsc();
		for (int i = 0; i < MAX_TRY_SYNC; i++) {
			sendCommand(cmd);
			if (cmd.isReceived()) {
				return true;
			}
		}

		return false;
	}

	public void forceToInitialMode() {
		// Opens at 1200 baud, sends the init command twice without checking for a reply, then
		// closes the port whether or not it opened.
		commMes.setBaudrate(1200);
		if (open()) {
			ComCommand cmd = new ComShutInit();
			for (int i = 0; i < 2; i++) {
				sendCommand(cmd);
			}
		}
		close();
	}

	public boolean changeBaudrateTo9600() {
		if (!open()) {
			close();
			return false;
		}
		if (!sendShutSync()) {
			return false;
		}

		int len = 2;
		ComShut cmd = new ComSetBaudRate9600();
		for (int i = 0; i < len; i++) {
			sendCommand(cmd);
			if (cmd.isReceived()) {
				// Only the stored rate changes here; this method does not reopen the port at the
				// new rate.
				commMes.setBaudrate(9600);
				return true;
			}
		}

		return false;
	}
}
