/*
 * Stand-in UPS device: starts its serial port on a pseudo-terminal (SHUT protocol, AT commands),
 * served by the stand-in library in a native thread. main prints the device path and serves until
 * stopped; an optional argument is a path to link to that device (removed on stop).
 */
package upsdevice;

import java.io.IOException;

public final class UpsDevice {
	static {
		System.loadLibrary("upsdevice");
	}

	private UpsDevice() {
	}

	/** Starts the serial side (once; later calls add the link) and returns the device path. */
	public static synchronized String startSerial(String link) throws IOException {
		return openSerial(link);
	}

	public static synchronized void stopSerial() {
		closeSerial();
	}

	private static native String openSerial(String link) throws IOException;

	private static native void closeSerial();

	public static void main(String[] args) throws Exception {
		System.out.println(startSerial(args.length > 0 ? args[0] : null));
		Runtime.getRuntime().addShutdownHook(new Thread(UpsDevice::stopSerial));
		Thread.currentThread().join();
	}
}
