package brasanex.shut.com;

import java.io.IOException;

import brasanex.serial.CommPort;

public class ComGetBaudRate extends ComShut {
    private byte[] sendData = new byte[1];
    private byte[] recData = new byte[11];
    private int baudrate;

    public ComGetBaudRate() {
        sendData[0] = 0x07;
    }

    /**
     * Отсылает пакет(байт 0x07) и получает от упса ответ в виде 0x33 или 0x66
     * И заменяет текущий baudrate на полученный
     *
     * @param port Vybavene komunikacni zarizeni CommPort
     */
    @Override
    public void sendCommand(CommPort port) {
        received = false;
        reply = false;
        baudrate = port.getCommMes().getBaudrate();
        try {
            write(port, sendData);
        } catch (IOException io) {
        }
        try {
            recData[0] = 0;
            int len = read(port, recData, 500);
            reply = true;
            if (len >= 1 && convertBaudrate(recData[0])) {
                received = true;
            }
        } catch (IOException io) {
        }
    }

    /**
     * Конвертируем 0x33 и 0x66 в baudrate 9600 или 19200
     *
     * @param underBaud odpoved UPS
     * @return true, pokud byla odpoved rozpoznana
     */
    private boolean convertBaudrate(byte underBaud) {
        if (underBaud == 0x33) {
            baudrate = 9600;
            return true;
        } else if (underBaud == 0x66) {
            baudrate = 19200;
            return true;
        }
        return false;
    }

    /**
     * @return baudrate
     */
    public int getBaudrate() {
        return baudrate;
    }
}
