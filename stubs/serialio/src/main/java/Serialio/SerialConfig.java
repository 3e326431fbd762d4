/* Stand-in for Serialio.SerialConfig: the settings of one serial port (codes as Serialio numbers them). */
package Serialio;

public class SerialConfig {
	private String portName;
	private int bitRate = 7;	// index into SerialPortLocal.BIT_RATES: 9600
	private int dataBits = 3;	// 0..3 = 5..8 bits
	private int stopBits = 0;	// 0 = 1 bit, 1 = 2 bits
	private int parity = 0;		// none, odd, even, mark, space
	private int handshake = 0;	// 0x10 RTS/CTS in, 0x20 RTS/CTS out, 0x40 XON/XOFF in, 0x80 XON/XOFF out
	private int rxLen = 4096;
	private int txLen = 4096;
	private int timeoutRx = 0;
	private int timeoutTx = 2000;

	public String getPortName() { return portName; }
	public void setPortName(String portName) { this.portName = portName; }
	public int getBitRate() { return bitRate; }
	public void setBitRate(int bitRate) { this.bitRate = bitRate; }
	public int getDataBits() { return dataBits; }
	public void setDataBits(int dataBits) { this.dataBits = dataBits; }
	public int getStopBits() { return stopBits; }
	public void setStopBits(int stopBits) { this.stopBits = stopBits; }
	public int getParity() { return parity; }
	public void setParity(int parity) { this.parity = parity; }
	public int getHandshake() { return handshake; }
	public void setHandshake(int handshake) { this.handshake = handshake; }
	public int getRxLen() { return rxLen; }
	public void setRxLen(int rxLen) { this.rxLen = rxLen; }
	public int getTxLen() { return txLen; }
	public void setTxLen(int txLen) { this.txLen = txLen; }
	public int getTimeoutRx() { return timeoutRx; }
	public int getTimeoutTx() { return timeoutTx; }
}
