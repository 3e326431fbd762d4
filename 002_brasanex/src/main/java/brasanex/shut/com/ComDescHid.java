/*
 * Builds a request whose nine-byte reply fills ShutTool.descHid; ComGet sends it and reads the
 * reply.
 */
package brasanex.shut.com;

import brasanex.shut.imp.ShutTool;
import brasanex.shut.parser.ConstDescriptor;

public class ComDescHid extends ComGet implements ConstDescriptor {
    public ComDescHid() {
        // Nine is below REPORT_ZONE_SIZE, so ComGet requests 255 bytes through the port buffer and
        // copies nine.
        super(ShutTool.descHid, 9, 1000);
        byte[] command = getCommand();
        command[0] = (byte) 0x81;
        command[1] = 0x06;
        command[2] = 0x00;
        command[3] = 0x21;
        command[4] = 0;
        command[5] = 0;
    }
}
