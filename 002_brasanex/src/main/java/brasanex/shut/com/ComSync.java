package brasanex.shut.com;

import java.io.IOException;

import brasanex.serial.CommPort;

/**
 * Метод пересылает 1 байт синхронизации 22 для синхронизации двух устройств...
 */
public class ComSync extends ComShut {
    private byte[] sendData = new byte[1];
    private byte[] recData = new byte[11];

    public ComSync() {
        sendData[0] = 22;
    }

    /**
     * Posle token a ceka na echo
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
            if (len >= 1 && recData[0] == sendData[0]) {
                received = true;
            }
        } catch (IOException io) {
        }
    }
}
