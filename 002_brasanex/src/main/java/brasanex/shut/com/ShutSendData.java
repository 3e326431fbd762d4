package brasanex.shut.com;

import brasanex.shut.ConstShut;
import brasanex.shut.imp.ShutTool;

public class ShutSendData implements ConstShut {
    private byte[] sendData = new byte[MAX_FRAME_REC];
    private int sendLen;

    /**
     * Sestavi jeden ramec pro poslani
     *
     * @param command   data prikazu
     * @param comLen    delka dat prikazu
     * @param lastFrame priznak posledniho ramce
     */
    public ShutSendData(byte[] command, int comLen, int lastFrame) {

        int lengthData = comLen >= SHUT_CMD_LEN ? SHUT_CMD_LEN : comLen;

        sendData[SHUT_FRAME_TOKEN] = (byte) ((comLen <= SHUT_CMD_LEN ? lastFrame : 0) + SHUT_TOKEN_REQUEST & 0xFF);

        // Delka dat v HIGH a LOW nibble
        sendData[SHUT_FRAME_LSBMSB] = (byte) ((comLen << 4) + lengthData & 0xFF);

        // Загрузить данные
        for (int i = 0; i < lengthData; i++) {
            sendData[SHUT_FRAME_DATA + i] = command[i];
        }

        // Контрольная сумма
        sendData[SHUT_FRAME_DATA + lengthData] = ShutTool.calcCheckSum(command, 0, lengthData);
        sendLen = lengthData + SHUT_FRAMING_BYTES;
    }

    /**
     * @return array uchovavajici data k poslani
     */
    public byte[] getSendData() {
        return sendData;
    }

    /**
     * @return pocet byte pro poslani
     */
    public int getSendLen() {
        return sendLen;
    }
}
