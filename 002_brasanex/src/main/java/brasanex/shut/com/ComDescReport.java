package brasanex.shut.com;

import lombok.extern.slf4j.Slf4j;

import brasanex.serial.CommPort;
import brasanex.shut.parser.ConstDescriptor;
import brasanex.shut.parser.HIDParser;

@Slf4j
public class ComDescReport extends ComGet implements ConstDescriptor {
    private HIDParser parser;

    /**
     * Pozadavek o report popisu HID
     *
     * @param parser parser HID report descriptoru
     */
    public ComDescReport(HIDParser parser) {
        super(parser.getReportDesc(), 4096, 50000);
        this.parser = parser;
        byte[] command = getCommand();
        command[0] = (byte) 0x81;
        command[1] = 0x06;
        command[2] = 0x01;
        command[3] = 0x22;
        command[4] = 0;
        command[5] = 0;
        command[6] = 0;
        command[7] = 0x10;

    }

    /**
     * Poslat pozadavek connection
     *
     * @param port Vybavene komunikacni zarizeni CommPort
     */
    @Override
    public void sendCommand(CommPort port) {

        super.sendCommand(port);
        parser.setReportDescSize(getPos());
    }

}
