package brasanex.shut.com;

import java.io.IOException;

import brasanex.serial.CommPort;

public class ComSetBaudRate9600 extends ComShut {
    /**
     * Command to switch UPS to 9600
     * 0x1B 0x02 0x33
     */
    private byte[] sendData = new byte[3];

    /**
     * Received reply
     */
    private byte[] recData = new byte[11];

    public ComSetBaudRate9600() {
        sendData[0] = 0x1B;
        sendData[1] = 0x02;
        sendData[2] = 0x33;
    }

    /**
     * Pokud UPS odpovi 0x2A, prikaz je prijat
     *
     * @param port Vybavene komunikacni zarizeni CommPort
     */
    @Override
    public void sendCommand(CommPort port) {
        received = false;
        reply = false;
        try {
            write(port, sendData);
        } catch (IOException e) {
        }
        try {
            recData[0] = 0;
            int len = read(port, recData, 500);
            reply = true;
            // 0x2A potvrzuje zmenu rychlosti
            if (len >= 1 && recData[0] == 0x2A) {
                received = true;
            }
        } catch (IOException e) {
        }
    }
}
