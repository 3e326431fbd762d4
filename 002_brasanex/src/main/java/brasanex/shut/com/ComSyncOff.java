package brasanex.shut.com;

import java.io.IOException;

import brasanex.serial.CommPort;

public class ComSyncOff extends ComShut {
    private byte[] sendData = new byte[1];
    private byte[] recData = new byte[11];

    /**
     * Posila token SHUT_TOKEN_SYNC_OFF.
     *
     * Вызывается после неожиданного ответа при чтении.
     */
    public ComSyncOff() {
        sendData[0] = 24;
    }

    /**
     * Получаем ECHO значит все хорошо.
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
        } catch (IOException e) {
        }
    }
}
