package brasanex.shut.com;

import java.io.IOException;

import brasanex.serial.CommPort;

public class ComShutInit extends ComShut {
    private byte[] sendData = new byte[1];

    /**
     * Zahajeni modu ShutControl
     *
     */
    public ComShutInit() {
        sendData[0] = 0;
    }

    /**
     * Poslat pozadavek connection
     *
     * @param port Vybavene komunikacni zarizeni CommPort
     */
    @Override
    public void sendCommand(CommPort port) {
        try {
            write(port, sendData);
        } catch (IOException e) {
        }
    }
}
