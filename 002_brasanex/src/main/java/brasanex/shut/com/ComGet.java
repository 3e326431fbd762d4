package brasanex.shut.com;

import java.io.IOException;

import brasanex.serial.CommPort;
import brasanex.shut.ConstShut;
import brasanex.shut.imp.CommPortShut;
import brasanex.shut.imp.ShutTool;

abstract public class ComGet extends ComShut implements ConstShut {
    private static final int RETRY = 3;

    /**
     * Chyba ramce
     */
    public static final int FRAME_ERROR = -1;
    /**
     * Ramec prijat v poradku
     */
    public static final int FRAME_OK = 0;
    /**
     * Ramec je treba opakovat
     */
    public static final int FRAME_REPEAT = 1;

    /**
     * Posledni ramec, konec
     */
    public static final int FRAME_LAST = 2;
    /**
     * command array a jeho velikost
     */
    private byte[] command = new byte[SHUT_CMD_LEN];
    /**
     * velikost prikazu command
     */
    private int comLen = SHUT_CMD_LEN;
    /**
     * buffer pro nacteni
     */
    private byte[] recBuf;
    /**
     * velikost recBuf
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
     * buffer pro prijem ramcu
     */
    private byte[] recFrame = new byte[SHUT_CMD_LEN + 3];
    /**
     * reportBuf buffer pro nacteni
     */
    private byte[] reportBuf;
    /**
     * velikost reportBuf
     */
    private int reportBufLen;
    /**
     * priznak ulozeni frame do reportBuf
     */
    private boolean useReportBuf;

    /**
     * @param recBuf     buffer pro nacteni
     * @param recBufLen  Velikost recBuf
     * @param waitTime   Cekaci cas (nepouziva se)
     */
    public ComGet(byte[] recBuf, int recBufLen, int waitTime) {
        this.recBuf = recBuf;
        this.recBufLen = recBufLen;
        if (recBufLen < REPORT_ZONE_SIZE) {
            // Kratky report se cte pres sdileny buffer portu, pozadovana delka je cela datova zona
            command[6] = (byte) REPORT_ZONE_SIZE;
            command[7] = 0;
            useReportBuf = true;

        } else {
            command[6] = (byte) recBufLen;
            command[7] = (byte) (recBufLen >> 8);
        }

    }

    /**
     * @return array pro uchovani prikazu
     */
    public byte[] getCommand() {
        return command;
    }

    /**
     * @return pos pocet bytu zapsanych do reportBuf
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

        if (useReportBuf) {
            reportBuf = ((CommPortShut) port).getReportBuf();
            reportBufLen = REPORT_ZONE_SIZE;
        } else {
            reportBuf = recBuf;
            reportBufLen = recBufLen;
        }
        pos = 0;
        received = false;
        reply = false;
        cancelSend = false;
        try {
            // Вынесено из FOR
            ShutSendData sendData = new ShutSendData(command, comLen, SHUT_BM_TOKEN_LAST);
            for (int i = 0; i < RETRY; i++) {

                write(port, sendData.getSendData(), 0, sendData.getSendLen());
                // Cekani na nacteni dat
                readReply(port);
                if (reply || cancelSend) {
                    break;
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Metoda pro cteni dat prichazejicich z port, plni recBuf prijatymi daty
     *
     * @param port Vybavene komunikacni zarizeni CommPort
     */
    private void readReply(CommPort port) {
        try {
            ack[0] = 0;
            read(port, ack, 150);
            if (ack[0] == SHUT_TOKEN_ACK) {
                reply = true;
                int retry = 0;
                // Cteni ramce
                while (retry < RETRY && pos < reportBufLen) {
                    int v = readFrame(port);
                    if (v == FRAME_LAST) {
                        received = true;
                        break;
                    }
                    if (v == FRAME_ERROR) {

                        break;
                    }
                    if (v == FRAME_REPEAT) {
                        retry++;
                    } else {
                        retry = 0;
                    }
                }
            }
            else if (ack[0] == SHUT_TOKEN_NAK) {
                // NAK: prikaz se posle znovu
            }
            else {
                // Neocekavana odpoved: vypnout synchronizaci a obnovit aktualni prikaz
                ComSyncOff comOff = new ComSyncOff();
                port.sendCommand(comOff);
                ((CommPortShut) port).setCurCommand(this);
            }
        } catch (IOException io) {
        }
    }

    /**
     * Metoda cte jeden ramec
     *
     * @param port Vybavene komunikacni zarizeni CommPort
     * @return Stav pozadavku
     */
    private int readFrame(CommPort port) throws IOException {
        int len = read(port, recFrame, 150);
        if (len < 2) {// Error frame
            return sendRepeatNak(port);
        }
        // Horni a dolni nibble musi nest stejnou delku dat
        if (((recFrame[SHUT_FRAME_LSBMSB] >> 4) & 0x0F) != (recFrame[SHUT_FRAME_LSBMSB] & 0x0F)) {
            // Znovu nacti
            read(port, recFrame, 100);
            return sendRepeatNak(port);
        }
        // Delka dat v LOW nibble
        int lengthData = (recFrame[SHUT_FRAME_LSBMSB]) & 0x0F;
        // Delka ramce = data + SHUT_FRAMING_BYTES
        if (len != lengthData + SHUT_FRAMING_BYTES) {
            // Znovu nacti
            read(port, recFrame, 100);

            return sendRepeatNak(port);
        }

        // kontrolni soucet
        byte checkSum = recFrame[lengthData + 2];

        if (checkSum == ShutTool.calcCheckSum(recFrame, 2, lengthData)) {
            for (int i = 0; i < lengthData; i++) {
                // Kopiruj data
                reportBuf[pos + i] = recFrame[2 + i];
            }
            pos += lengthData;
            ack[0] = SHUT_TOKEN_ACK;
            write(port, ack, 0, 1);

            if ((recFrame[SHUT_FRAME_TOKEN] & SHUT_BM_TOKEN_LAST) == SHUT_BM_TOKEN_LAST) {

                if (useReportBuf) {
                    if (recBufLen != pos && !(this instanceof ComGetStr)) {
                        // nesouhlas delek se ignoruje
                    }
                    for (int i = 0; i < recBufLen; i++) {
                        // Kopiruj data
                        recBuf[i] = reportBuf[i];
                    }
                }
                return FRAME_LAST;
            }
            return FRAME_OK;
        }
        // Chyba kontrolniho souctu, posli nazpet NAK
        return sendRepeatNak(port);
    }

    /**
     * posle nak
     *
     * @param port Vybavene komunikacni zarizeni CommPort
     * @return FRAME_REPEAT
     * @throws IOException Vyjimka pro IO
     */
    private int sendRepeatNak(CommPort port) throws IOException {
        ack[0] = SHUT_TOKEN_NAK;
        write(port, ack, 0, 1);
        return FRAME_REPEAT;
    }
}
