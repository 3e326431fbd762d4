/*
 * Opens a serial port from the connection settings and keeps it together with its output stream,
 * and isOpen only checks that a port is held. A failed open closes whatever was opened, and on
 * Windows a missing port triggers a new scan of the serial ports.
 */
package brasanex.serial.imp;

import java.io.OutputStream;

import javax.comm.NoSuchPortException;
import javax.comm.SerialPort;

import brasanex.serial.CommMessage;
import brasanex.tool.OSystem;

abstract class CommPortSerial extends CommPortBase {
	protected SerialPort serialPort;
	private OutputStream outputStream;
	
	final Object lock = new Object();
	
	public CommPortSerial(CommMessage commMes){
		super(commMes);
	}
	@Override
	public boolean isOpen() {
		return (serialPort != null);
	}
	
	@Override
	public synchronized boolean open() {
		if(isOpen()) return true;
		try{
			serialPort = CommPortTool.openSerialPort(commMes);
			// A null port means the settings call for no local serial port (see openSerialPort),
			// so open reports false.
			if (serialPort==null) {
				return false;
			}
			outputStream = serialPort.getOutputStream();
			if (outputStream != null) {
				return true;
			}
			close();
		}catch (Exception e) {
			close();
			if(e instanceof NoSuchPortException && OSystem.isWin()){//查询串口情况
				CommPortTool.enumerateComms();
			}
		}
		return false;
	}

	@Override
	public void close(){
		if(serialPort != null){
			serialPort.removeEventListener();
			serialPort.close();
			serialPort = null;
		}
	}
	
	@Override
	public SerialPort getSerialPort() {
		return serialPort;
	}
	
	@Override
	public synchronized OutputStream getOutputStream() {
		return outputStream;
	}
}
