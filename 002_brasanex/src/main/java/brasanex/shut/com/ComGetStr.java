package brasanex.shut.com;

import brasanex.shut.imp.ShutStrPos;
import brasanex.shut.parser.ConstDescriptor;

public class ComGetStr extends ComGet implements ShutStrPos, ConstDescriptor {
    /**
     * @param number  index retezce
     * @param recBuf  buffer pro nacteni
     * @param recSize velikost buffer pro nacteni
     */
    public ComGetStr(int number, byte[] recBuf, int recSize) {
        super(recBuf, recSize, 1800);
        byte[] command = getCommand();
        command[0] = (byte) 0x80;
        command[1] = 0x06;
        command[2] = (byte) number;
        command[3] = 0x03;
        command[4] = 0;
        command[5] = 0;
    }
}
