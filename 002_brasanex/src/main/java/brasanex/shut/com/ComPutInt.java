package brasanex.shut.com;

import java.io.IOException;

import brasanex.serial.CommPort;
import brasanex.shut.ConstShut;
import brasanex.shut.parser.ConstDescriptor;
import brasanex.shut.parser.Report;

public class ComPutInt extends ComShut implements ConstShut, ConstDescriptor {
    private static final int RETRY = 3;
    /**
     * command array a jeho velikost
     */
    private byte[] command = new byte[SHUT_CMD_LEN];
    /**
     * velikost prikazu command
     */
    private int comLen = SHUT_CMD_LEN;
    /**
     * buffer ktery se posila
     */
    private byte[] recBuf;
    /**
     * velikost bufferu pro poslani
     */
    private int recBufLen;
    /**
     * aktualni pozice v receiveBufferu
     */
    private int pos;
    /**
     * buffer pro odeslani potvrzeni
     */
    private byte[] ack = new byte[1];
    /**
     * indikuje neaktivitu zarizeni
     */
    private boolean cancelSend;
    /**
     * Casovy limit pro cteni dat
     */
    private int millisec = 200;

    /**
     * Komando pro zapis hodnoty reportu
     *
     * @param report report, jehoz hodnota se posila
     */
    public ComPutInt(Report report) {
        recBuf = report.getBuffer();
        recBufLen = report.getSize();
        command[0] = 0x21;
        command[1] = 0x09;
        command[2] = (byte) report.getReportId();
        command[3] = 0x03;
        command[4] = 0;
        command[5] = 0;
        command[6] = (byte) (report.getSize() & 0xFF);
        command[7] = (byte) ((report.getSize() >> 8) & 0xFF);

    }

    /**
     * @return array pro uchovani prikazu
     */
    public byte[] getCommand() {
        return command;
    }

    /**
     * @return aktualni postion
     */
    public int getPos() {
        return pos;
    }

    /**
     * Poslat command
     *
     * @param port Vybavene komunikacni zarizeni CommPort
     */
    @Override
    public void sendCommand(CommPort port) {
        pos = 0;
        received = false;
        reply = false;
        cancelSend = false;
        try {
            // Вынесено из FOR
            ShutSendData sendData = new ShutSendData(command, comLen, 0);
            for (int i = 0; i < RETRY; i++) {
                write(port, sendData.getSendData(), 0, sendData.getSendLen());
                // Cekani na nacteni dat
                readReply(port);
                if (received) {
                    break;
                }
                if (cancelSend) {
                    return;
                }
            }
            if (!received) {
                return;
            }
            sendData = new ShutSendData(recBuf, recBufLen, SHUT_BM_TOKEN_LAST);
            received = false;
            for (int i = 0; i < RETRY; i++) {
                write(port, sendData.getSendData(), 0, sendData.getSendLen());
                // Cekani na nacteni dat
                readReply(port);
                if (received || cancelSend) {
                    break;
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Metoda pro cteni potvrzeni z port
     *
     * @param port Vybavene komunikacni zarizeni CommPort
     */
    private void readReply(CommPort port) {
        try {
            ack[0] = 0;
            read(port, ack, millisec);
            if (ack[0] == SHUT_TOKEN_ACK) {
                received = true;
            } else if (ack[0] == SHUT_TOKEN_NAK) {
                // NAK: ramec se posle znovu
            } else {
                cancelSend = true;
            }
        } catch (IOException io) {
        }
    }
}
