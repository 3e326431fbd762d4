package Serialio.modem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import org.junit.jupiter.api.Test;

import upsdevice.UpsDevice;

/** Modem requests over the stand-in device's serial port (a pseudo-terminal, as MODEM1). */
class ModemRequestTest {

	@Test
	void initializesAndConnects() throws Exception {
		System.setProperty("serialio.port.MODEM1", UpsDevice.startSerial(null));
		CommPortIdentifier.initAgain();
		SerialPort port = (SerialPort) CommPortIdentifier.getPortIdentifier("MODEM1").open("ModemRequestTest", 1000);
		BlockingQueue<ModemEvent> events = new LinkedBlockingQueue<>();
		Modem modem = new Modem(new ModemInterfaceProvider() {
			public void setDTR(boolean on) {
				port.setDTR(on);
			}

			public String getDevName() {
				return port.getName();
			}

			public void modemEvent(ModemEvent me) {
				events.add(me);
			}
		}, port.getOutputStream(), port.getInputStream());
		try {
			modem.setShowModemStatus(false);
			modem.start();
			modem.request(Modem.INITIALIZE);
			// If no event arrives within 20 seconds, poll returns null, and the next line then
			// fails with a NullPointerException instead of waiting longer.
			ModemEvent init = events.poll(20, TimeUnit.SECONDS);
			assertEquals(ModemEvent.DONE, init.getEventType(), init.toString());
			assertEquals(Modem.INITIALIZE, init.getEventRequest());
			assertTrue(modem.isInitialized());

			modem.request(Modem.CONNECT);
			ModemEvent connect = events.poll(20, TimeUnit.SECONDS);
			assertEquals(ModemEvent.DONE, connect.getEventType(), connect.toString());
			assertEquals("Connect request done", connect.getEventMessage());
		} finally {
			// The Modem is stopped before the port closes, and both steps run even when an
			// assertion fails, so the port is given up before the next test.
			modem.stop();
			port.close();
		}
	}

	@Test
	void requestsAreTakenAfterAnAbort() {
		Modem modem = new Modem(new ModemInterfaceProvider() {
			public void setDTR(boolean on) {
			}

			public String getDevName() {
				return "MODEM1";
			}

			public void modemEvent(ModemEvent me) {
			}
		}, new ByteArrayOutputStream(), new ByteArrayInputStream(new byte[0]));
		try {
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
				modem.request(Modem.ABORT);
				modem.request(Modem.WAIT_DONE);
				modem.request(Modem.WAIT_DONE);
			});
		} finally {
			modem.stop();
		}
	}
}
