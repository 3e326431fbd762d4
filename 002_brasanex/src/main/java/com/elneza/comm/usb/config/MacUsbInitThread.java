/*
 * Runs WindowsUSB's Init on a separate thread once started.
 */
package com.elneza.comm.usb.config;

import monitor1.WindowsUSB;

public class MacUsbInitThread extends Thread {

	@Override
	public void run() {
		WindowsUSB.getInstance().Init();
	}
	
}
