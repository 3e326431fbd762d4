package brasanex.shut.com;

import java.io.IOException;

import brasanex.serial.CommPort;

public class ComShutEsc extends ComShut {
    private byte[] sendData = new byte[1];
    private byte[] recData = new byte[11];

    /**
     * Moves UPS to SHUT MODE
     *
     */
    public ComShutEsc() {
        sendData[0] = 27; // ESCAPE
    }

    /**
     * Отсылает пакет( байт 0x1B ),  видим ECHO, значит все ок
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
            int len = read(port, recData, 500 );
            reply = true;
            if (len >= 1 && recData[0] == sendData[0]) {
                received = true;

            }
        } catch (IOException e) {
        }
    }
}
