/*
 * Adapts a Serialio SerialPortLocal to the javax.comm SerialPort API. The constructor opens the
 * device, wraps it in one shared SerInputStream and starts a SerialPortEventTask that serves the
 * listener and notifyOn methods. Setters write to the port or to its SerialConfig and then call
 * reOpen, which pauses the event task, resets the port, restores DTR and resumes the task. Getters
 * turn Serialio codes back into javax.comm values through index-matched arrays. Receive threshold,
 * timeout and framing settings are kept on the shared input stream.
 */
package javax.comm;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/**
 * Implementation of SerialPort on top of Serialio's SerialPortLocal.
 **/
public class SerialPortImpl extends SerialPort {
  /**
   * Config fetched from the port in the constructor; the buffer-size setters change it and then
   * call reOpen.
   */
  private SerialConfig cfg = null;
  private SerialPortLocal jsp = null;
  private SerInputStream inpStream = null;
  /**
   * Last requested DTR and RTS states, returned by isDTR and isRTS even when the platform cannot
   * set the line; reOpen reads softDTR to restore DTR after the reset.
   */
  private boolean softDTR, softRTS;
  /**
   * Lets close return at once if the port is already closed.
   */
  private boolean portOpen = false;
  private SerialPortEventTask seTask;
  /**
   * Compared with "EPOC" in close and reOpen to decide whether to wait for the event task before
   * touching the port.
   */
  private String osName = new String(System.getProperty("os.name"));

  // Supported bit rates; the index is the Serialio bit rate code
  private static final int[] BIT_RATE = {110, 150, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200,
      230400};
  // Serialio codes and their javax.comm counterparts, matched by index
  private static final int[] JSP_DATA_BITS = {0, 1, 2, 3};
  /**
   * For example, Serialio data-bits code 3 pairs with 8 data bits, and code 0 with 5.
   */
  private static final int[] JX_DATA_BITS = {5, 6, 7, 8};
  private static final int[] JSP_STOP_BITS = {0, 1};
  private static final int[] JX_STOP_BITS = {1, 2};
  private static final int[] JSP_PARITY = {0, 1, 2, 3, 4};
  private static final int[] JX_PARITY = {0, 1, 2, 3, 4};
  private static final int[] JSP_FLOW = {0, 1, 2, 3};

  /**
   * The config is fetched before the name is set and the port opened; the event task starts last,
   * after the input stream exists.
   */
  public SerialPortImpl(final String devName) throws IOException {
    jsp = new SerialPortLocal();
    cfg = jsp.getConfig();
    jsp.setPortName(devName);
    jsp.open();
    inpStream = new SerInputStream(jsp);
    portOpen = true;
    name = devName;
    if (seTask == null) {
      seTask = new SerialPortEventTask(this, jsp);
      seTask.start();
    }
  }

  /**
   * Get the port's baudrate
   **/
  public int getBaudRate() {
    // The Serialio code is used directly as the index, so code 7 gives 9600; a code outside 0..12
    // throws ArrayIndexOutOfBoundsException.
    return BIT_RATE[jsp.getBitRate()];
  }

  public int getDataBits() {
    final int jspVal = jsp.getDataBits();
    // Stays -1 when Serialio reports a code with no javax.comm counterpart; code 2 yields 7.
    int val = -1;

    for (int i=0; i<JSP_DATA_BITS.length; ++i) {
      if (jspVal == JSP_DATA_BITS[i])
        val = JX_DATA_BITS[i];
    }
    return val;
  }

  public int getStopBits() {
    final int jspVal = jsp.getStopBits();
    // Code 0 maps to 1 stop bit and code 1 to 2; anything else yields -1.
    int val = -1;
    for (int i=0; i<JSP_STOP_BITS.length; ++i) {
      if (jspVal == JSP_STOP_BITS[i])
        val = JX_STOP_BITS[i];
    }
    return val;
  }

  public int getParity() {
    final int jspVal = jsp.getParity();
    int val = -1;
    // The two parity tables are identical, so values 0..4 pass through unchanged and others give
    // -1.
    for (int i=0; i<JSP_PARITY.length; ++i) {
      if (jspVal == JSP_PARITY[i])
        val = JX_PARITY[i];
    }
    return val;
  }

  public int getFlowControlMode() {
    int jspVal = jsp.getHandshake();
    // Each Serialio handshake bit is tested on its own and ORed into the result; for example 0x50
    // (0x40|0x10) yields 0x0004|0x0001 = 0x0005, and other bits are dropped.
    int jxVal = 0;

    if ((jspVal & 0x40) == 0x40) {
      jxVal |= 0x0004;
    }
    
    if ((jspVal & 0x80) == 0x80) {
      jxVal |= 0x0008;
    }

    if ((jspVal & 0x10) == 0x10) {
      jxVal |= 0x0001;
    }

    if ((jspVal & 0x20) == 0x20) {
      jxVal |= 0x0002;
    }

     return jxVal;
  }

  public void sendBreak(final int millis) {
    try {
      jsp.sendBreak(millis);
    } catch (IOException e) {
      // The IOException becomes unchecked because the inherited signature does not declare it; its
      // message is not carried over.
      throw(new RuntimeException("sendBreak failed"));
    }
  }

  public void setFlowControlMode(final int flowControl)
    throws UnsupportedCommOperationException
  {
    // Inverse of the mapping in getFlowControlMode; for example 0x0003 becomes 0x10|0x20 = 0x30,
    // and the port is then reset so the setting is reapplied.
    int handshake = 0;

    // Map javax.comm flow control bits to Serialio handshake bits
    if ((flowControl & 0x0004) == 0x0004) handshake |= 0x40;
    if ((flowControl & 0x0008) == 0x0008) handshake |= 0x80;
    if ((flowControl & 0x0001) == 0x0001) handshake |= 0x10;
    if ((flowControl & 0x0002) == 0x0002) handshake |= 0x20;

    jsp.setHandshake(handshake);
    reOpen();
  }

  public void setSerialPortParams(final int baudrate,
                                  final int dataBits,
                                  final int stopBits,
                                  final int parity)
    throws UnsupportedCommOperationException
  {
    // Parameters are checked and written one at a time in order, so a bad later value throws after
    // earlier ones are already on the port, and reOpen is skipped; (9600, 9, 1, 0) sets bit rate
    // code 7 and then throws "Unsupported dataBits".
    boolean paramSet = false;

    for (int i=0; i<BIT_RATE.length; ++i) {
      if (baudrate == BIT_RATE[i]) {
        jsp.setBitRate(i);
        paramSet = true;
      }
    }
    if (!paramSet)
      throw(new UnsupportedCommOperationException("Unsupported bitrate"));

    paramSet = false;
    for (int i=0; i<JX_DATA_BITS.length; ++i) {
      if (dataBits == JX_DATA_BITS[i]) {
        jsp.setDataBits(JSP_DATA_BITS[i]);
        paramSet = true;
      }
    }
    if (!paramSet)
      throw(new UnsupportedCommOperationException("Unsupported dataBits"));

    paramSet = false;
    for (int i=0; i<JX_STOP_BITS.length; ++i) {
      if (stopBits == JX_STOP_BITS[i]) {
        jsp.setStopBits(JSP_STOP_BITS[i]);
        paramSet = true;
      }
    }
    if (!paramSet)
      throw(new UnsupportedCommOperationException("Unsupported stopBits"));

    paramSet = false;
    for (int i=0; i<JX_PARITY.length; ++i) {
      if (parity == JX_PARITY[i]) {
        jsp.setParity(JSP_PARITY[i]);
        paramSet = true;
      }
    }
    if (!paramSet)
      throw(new UnsupportedCommOperationException("Unsupported parity"));

    reOpen();
  }

  private String rightWayMsg = "The correct thing to do is to throw an UnsupportedCommOperationException however Sun's API does not define this. For source code compatability with Sun's API we can not do it the correct way. You should contact Sun and encourage them to fix their API. (We suggested they do this in early 1998)";

  public void setDTR(boolean dtr) {
    final String eMsg = "Warning: setting DTR is not supported on this platform. " + rightWayMsg;
    // Recorded before the support check, so isDTR reports the request even when the warning is
    // printed to standard output and the line is left alone.
    softDTR = dtr;

    if (!jsp.isSupported("setDTR")) {
      System.out.println(eMsg);
      return;
    }

    try {
      jsp.setDTR(dtr);
    } catch (IOException e) {
      throw(new RuntimeException("setDTR failed"));
    }
  }

  public boolean isDTR() {
    return softDTR;
  }

  public void setRTS(boolean rts) {
    softRTS = rts;

    // Unlike setDTR, an unsupported RTS returns with no message.
    if (!jsp.isSupported("setRTS"))
      return;

    try {
      jsp.setRTS(rts);
    } catch (IOException e) {
      throw(new RuntimeException("setRTS failed"));
    }
  }

  public boolean isRTS() {
    return softRTS;
  }

  public boolean isCTS() {
    try {
      // Signal reads go to the port each time rather than to a cached value.
      return jsp.sigCTS();
    } catch (IOException e) {
      throw(new RuntimeException("isCTS failed"));
    }
  }

  public boolean isDSR() {
    try {
      return jsp.sigDSR();
    } catch (IOException e) {
      throw(new RuntimeException("isDSR failed"));
    }
  }

  public boolean isRI() {
    try {
      return jsp.sigRing();
    } catch (IOException e) {
      throw(new RuntimeException("isRI failed"));
    }
  }

  public boolean isCD() {
    try {
      return jsp.sigCD();
    } catch (IOException e) {
      throw(new RuntimeException("isCD failed"));
    }
  }

  public void addEventListener(final SerialPortEventListener lsnr)
    throws TooManyListenersException
  {
    // Listener handling and event selection are all delegated to the event task created in the
    // constructor.
    seTask.addEventListener(lsnr);
  }

  public void removeEventListener() {
    seTask.removeEventListener();
  }

  public void notifyOnDataAvailable(final boolean enable) {
    seTask.setWatchEvent(SerialPortEvent.DATA_AVAILABLE, enable);
  }

  public void notifyOnOutputEmpty(final boolean enable) {
    seTask.setWatchEvent(SerialPortEvent.OUTPUT_BUFFER_EMPTY, enable);
  }

  public void notifyOnCTS(final boolean enable) {
    seTask.setWatchEvent(SerialPortEvent.CTS, enable);
  }

  public void notifyOnDSR(final boolean enable) {
    seTask.setWatchEvent(SerialPortEvent.DSR, enable);
  }

  public void notifyOnRingIndicator(final boolean enable) {
    seTask.setWatchEvent(SerialPortEvent.RI, enable);
  }

  public void notifyOnCarrierDetect(final boolean enable) {
    seTask.setWatchEvent(SerialPortEvent.CD, enable);
  }

  public void notifyOnOverrunError(final boolean enable) {
    seTask.setWatchEvent(SerialPortEvent.OE, enable);
  }

  public void notifyOnParityError(final boolean enable) {
    seTask.setWatchEvent(SerialPortEvent.PE, enable);
  }

  public void notifyOnFramingError(final boolean enable) {
    seTask.setWatchEvent(SerialPortEvent.FE, enable);
  }

  public void notifyOnBreakInterrupt(final boolean enable) {
    seTask.setWatchEvent(SerialPortEvent.BI, enable);
  }

  public InputStream getInputStream() throws IOException {
    // The same stream instance is returned on every call, and the receive settings below act on
    // it; getOutputStream instead builds a new SerOutputStream on each call.
    return inpStream;
  }

  public OutputStream getOutputStream() throws IOException {
    SerOutputStream os = new SerOutputStream(jsp);
    return os;
  }
  public String getName() {
    // Reads the name back from the port rather than from the name field set in the constructor.
    return jsp.getPortName();
  }

  /**
   * Close the port
   **/
  public void close() {
    if (!portOpen)
      return;

    try {
      // The event task is aborted first; on EPOC the method joins it for the longer of the
      // transmit and receive timeouts plus 5000 before closing the port, so timeouts of 2000 and
      // 3000 give join(8000).
      seTask.abort();

      if (osName.equals("EPOC")) {
        int txTmo = jsp.getTimeoutTx();
        int rxTmo = jsp.getTimeoutRx();
        int maxTmo = rxTmo;
        if (txTmo > rxTmo)
          maxTmo = txTmo;
        seTask.join(maxTmo+5000);
      }

      jsp.close();
      seTask = null;
      super.close();
      // Cleared only when every step succeeded; an exception is printed and rethrown as a
      // RuntimeException with the port still marked open.
      portOpen = false;
    } catch (Exception e) {
      e.printStackTrace();
      throw(new RuntimeException(getClass().getName()+": Close failed: "+
                                 e.getMessage()));
    }
  }

  /**
   * Set the receive buffer size of the port and reset the port.
   **/
  public void setInputBufferSize(final int size) {
    // The new size is stored in the config, then reOpen resets the port.
    cfg.setRxLen(size);
    reOpen();
  }

  public int getInputBufferSize() {
    return cfg.getRxLen();
  }

  public void setOutputBufferSize(final int size) {
    cfg.setTxLen(size);
    reOpen();
  }

  public int getOutputBufferSize() {
    return cfg.getTxLen();
  }


  public void reOpen() {
    try {
      // The saved DTR is written back with setDTR after the reset, and the event task stays paused
      // from before the reset until after that write.
      final boolean dtr = isDTR();     // Save DTR so it can be restored after the reset

/* Note that seTask was previously allocated in constructor */

      seTask.begPause();         // Pause the event task

      if (osName.equals("EPOC")) {
        int txTmo = jsp.getTimeoutTx();
        int rxTmo = jsp.getTimeoutRx();
        int maxTmo = rxTmo;
        if (txTmo > rxTmo)
          maxTmo = txTmo;
        // The same timeout sum as in close is used as the pause wait, for example 8000 for
        // timeouts of 2000 and 3000.
        seTask.waitPause(maxTmo+5000);   // Wait for the longer timeout plus a margin
      }

      jsp.reset();

      setDTR(dtr);              // Restores DTR

      seTask.endPause();        // Resume the event task
    } catch (Exception e) {
      // Any failure in the sequence is wrapped with its message in a RuntimeException.
      throw(new RuntimeException("reOpen failed: "+e.getMessage()));
    }
  }

  protected void finalize() {
    // Aborts the event task when the object is finalized.
    seTask.abort();
  }

  public String toString() {
    return getClass().getName()+"[]";
  }

  public void enableReceiveThreshold(final int thresh) {
    inpStream.setRcvThreshold(thresh);
  }

  public void disableReceiveThreshold() {
    // A threshold of 1 counts as disabled, so enableReceiveThreshold(1) afterwards reads as
    // disabled too.
    inpStream.setRcvThreshold(1);
  }

  public boolean isReceiveThresholdEnabled() {
    if (inpStream.getRcvThreshold() > 1) {
      return true;
    }
    return false;
  }

  public int getReceiveThreshold() {
    return inpStream.getRcvThreshold();
  }

  public void enableReceiveTimeout(final int tmo) {
    inpStream.setRcvTimeout(tmo);
  }

  public void disableReceiveTimeout() {
    // A timeout of 0 means disabled; isReceiveTimeoutEnabled is true only for values above 0.
    inpStream.setRcvTimeout(0);
  }

  public boolean isReceiveTimeoutEnabled() {
    if (inpStream.getRcvTimeout() > 0)
      return true;
    return false;
  }

  public int getReceiveTimeout() {
    return inpStream.getRcvTimeout();
  }

  public void enableReceiveFraming(final int framingByte) {
    inpStream.setRcvFrameChar(framingByte);
  }

  public void disableReceiveFraming() {
    // -1 marks framing as off, so enableReceiveFraming(-1) has the same effect as disabling it.
    inpStream.setRcvFrameChar(-1);
  }

  public boolean isReceiveFramingEnabled() {
    if (inpStream.getRcvFrameChar() != -1)
      return true;
    return false;
  }

  public int getReceiveFramingByte() {
    return inpStream.getRcvFrameChar();
  }

  public int txFlush() throws IOException {
    // Passes through the port's result; an IOException propagates to the caller unchanged.
    return jsp.txFlush();
  }

}
