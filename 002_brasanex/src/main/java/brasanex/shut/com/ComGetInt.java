package brasanex.shut.com;

import brasanex.serial.CommPort;
import brasanex.shut.parser.ConstDescriptor;
import brasanex.shut.parser.Report;

public class ComGetInt extends ComGet implements ConstDescriptor {
    private Report report;

    /**
     * Komando pro poptani po value reportu
     *
     * @param report report, jehoz hodnota se cte
     */
    public ComGetInt(Report report) {
        super(report.getBuffer(), report.getSize(), 600);
        this.report = report;
        byte[] command = getCommand();
        command[0] = (byte) 0xA1;
        command[1] = 0x01;
        command[2] = (byte) report.getReportId();
        command[3] = 0x03;
        command[4] = 0;
        command[5] = 0;
    }

    /**
     * Poslat command
     *
     * @param port Vybavene komunikacni zarizeni CommPort
     */
    @Override
    public void sendCommand(CommPort port) {
        super.sendCommand(port);
        if (isReceived()) {
            report.setValid(true);
        }
    }
}
