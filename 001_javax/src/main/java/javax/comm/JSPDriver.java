/*
 * Serial-only driver that lists the local serial ports for the port registry and creates port
 * objects for them on request, keeping the last open error for the registry's messages.
 */
package javax.comm;

import Serialio.SerialPortLocal;

import java.io.IOException;

public class JSPDriver implements CommDriver {
    String errMsg;

    JSPDriver () {
    }
    public String getLastErrMsg() {
        return errMsg;
    }
    /**
     * Each name reported by SerialPortLocal is registered as a serial port with a null driver,
     * which addPortName maps to the shared driver. If the listing fails, the stack trace is
     * printed and no ports are added.
     */
    public void initialize () {
        String banner1 = "javax.comm.SerialPort implementation: version 2.8";
        String banner2 = "Copyright (c) 1998-2002 vendor.example, All Rights Reserved.";

        String[] pNames;
        try {
            pNames = SerialPortLocal.getPortList();
        }
        catch (IOException ioe) {
            pNames = new String[0];
            ioe.printStackTrace();
        }
        for (int i = 0; i < pNames.length; i++) {
            CommPortIdentifier.addPortName(pNames[i], CommPortIdentifier.PORT_SERIAL, null);
        }
    }
    /**
     * Returns null for non-serial types and leaves errMsg unchanged; for a serial type, a failed
     * open stores the IOException message for getLastErrMsg and returns null.
     */
    public CommPort getCommPort (String portName, int portType) {
        CommPort p = null;
        if (portType != javax.comm.CommPortIdentifier.PORT_SERIAL) {
            System.out.println(this.getClass().getName() + " only supports serial ports");
            return p;
        }

        try {
            p = new SerialPortImpl(portName);
        }
        catch (java.io.IOException ioe) {
            errMsg = ioe.getMessage();
            p = null;
        }
        return p;
    }
}
