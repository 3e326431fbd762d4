/*
 * Lists the machine's serial ports and opens one with the given settings. enumerateComms
 * reinitialises the port registry and keeps only the names of serial-type ports, which
 * getCommNames copies into an array in enumeration order. openSerialPort returns null for
 * protocols 6 and 7 and for comm type 4. Otherwise openCommPort opens the port, applies baud rate,
 * data bits, stop bits and parity, then raises DTR and RTS.
 */
package brasanex.serial.imp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import brasanex.serial.CommMessage;

/**
 * 串口检测工具，用于检测电脑上的串口。
 */
public class CommPortTool {
	private CommPortTool(){}
	
	public static String[] getCommNames() {
		Collection list = enumerateComms();
		String[] comms = new String[list.size()];
		Iterator it = list.iterator();
		int i = 0;
		while (it.hasNext()) {
			comms[i++]=(String)it.next();
		}
		return comms;
	}
	
	public static Collection enumerateComms() {
		ArrayList list = new ArrayList();
		CommPortIdentifier.initAgain();
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();

		while (portList.hasMoreElements()) {
			CommPortIdentifier portId = (CommPortIdentifier) portList
					.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				list.add(portId.getName());
			}
			
		}
		return list;
	}
	
	/**
	 * 打开并初始化串口。
	 * @param commMes
	 * @return
	 */
	public static SerialPort openCommPort(CommMessage commMes) throws Exception {
		CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(commMes.getComm());
		if (portId==null) {
			return null;
		}
		// Opening waits up to 2000 ms if another owner holds the port.
		SerialPort serialPort = (SerialPort) portId.open("Brasanex",2000);
		try {
			serialPort.setSerialPortParams(commMes.getBaudrate(),
					commMes.getDatabits(), commMes.getStopbits(),
					commMes.getChecktype());
		} catch (Exception e) {
			// The port is closed before rethrowing, so a rejected setting does not leave it held.
			serialPort.close();
			throw e;
		}
		try {//有些usb dtr为null
			serialPort.setDTR(true);
			serialPort.setRTS(true);
		} catch (Exception e) {
		}
		return serialPort;
	}
	
	/**
	 * 打开电脑上的SerialPort串口；协议为6、7或通信类型为4时不打开。
	 * @param commMes 创建串口的串口信息。
	 * @return SerialPort，不打开时为null
	 */
	public static SerialPort openSerialPort(CommMessage commMes) throws Exception {
		int protocol = commMes.getProtocol();
		if (protocol == 6 || protocol == 7 || commMes.getCommtype() == 4) {
			return null;
		}else{
			return openCommPort(commMes);
		}
	}
}
