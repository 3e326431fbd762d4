package brasanex.shut.com;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import javax.comm.SerialPort;

import lombok.extern.slf4j.Slf4j;

import brasanex.serial.CommPort;
import brasanex.serial.command.ComCommand;
import brasanex.shut.imp.ShutTool;

@Slf4j
abstract public class ComShut extends ComCommand {
    /**
     * priznak, zarizeni prijalo dat
     */
    protected boolean received;
    /**
     * priznak, zarizeni odpovedelo
     */
    protected boolean reply;

    /**
     * @see brasanex.serial.command.ComCommand#isReceived()
     */
    @Override
    public boolean isReceived() {
        return received;
    }

    /**
     * @see brasanex.serial.command.ComCommand#getReply()
     */
    @Override
    public boolean getReply() {
        return reply;
    }

    /**
     * Metoda pro odesilani dat z pozadavku
     *
     * @param port Vybavene komunikacni zarizeni CommPort
     * @param buf  buffer uchovavajici data
     * @throws IOException Vyjimka pro IO
     */
    protected void write(CommPort port, byte[] buf) throws IOException {
        write(port, buf, 0, buf.length);
    }

    /**
     * Metoda pro odesilani dat z pozadavku
     *
     * @param commPort Vybavene komunikacni zarizeni CommPort
     * @param buf      buffer uchovavajici data
     * @param pos      pozice zacatku posilani
     * @param len      pocet prenasenych byte
     * @throws IOException Vyjimka pro IO
     */
    protected synchronized void write(CommPort commPort, byte[] buf, int pos, int len) throws IOException {
        SerialPort port = commPort.getSerialPort();
        if (port == null) {
            return;
        }
        OutputStream out = commPort.getOutputStream();
        if (out == null) {
            return;
        }

        try {
            out.write(buf, pos, len);
        } catch (Exception p) {
            throw p instanceof IOException ? (IOException) p : new IOException(p);
        }
        out.flush();


    }

    /**
     * Metoda pro cteni dat prichazejicich z port, plni buf prijatymi daty
     *
     * @param port    Vybavene komunikacni zarizeni CommPort
     * @param buf     buffer uchovavajici nactena data
     * @param timeout Casovy limit pro cteni dat
     * @return Pocet nactenych byte
     * @throws IOException Vyjimka pro IO
     */
    protected int read(CommPort port, byte[] buf, int timeout) throws IOException {
        return read(port, buf, 0, buf.length, timeout);
    }

    /**
     * Metoda pro cteni dat prichazejicich z port, plni buf prijatymi daty
     *
     * @param commPort Vybavene komunikacni zarizeni CommPort
     * @param buf      buffer uchovavajici nactena data
     * @param pos      pozice zacatku ukladani
     * @param len      pocet prijatych byte
     * @param timeout  Casovy limit pro cteni dat
     * @return Pocet nactenych byte
     * @throws IOException Vyjimka pro IO
     */
    protected int read(CommPort commPort, byte[] buf, int pos, int len, int timeout) throws IOException {

        SerialPort port = commPort.getSerialPort();
        if (Objects.isNull(port)) {
            return 0;
        }

        InputStream in = port.getInputStream();
        long start = System.currentTimeMillis();
        int pos2 = pos;
        boolean isCompleted = false;
        do {
            int availableLen = in.available();
            if (availableLen > 0) {
                // TODO оптимизировать создание массива
                byte[] bytes = new byte[availableLen];
                availableLen = in.read(bytes, 0, len == 1 ? len : availableLen);

                if (availableLen > 0) {
                    // Bajty nad len se zahodi
                    System.arraycopy(bytes, 0, buf, pos2, availableLen + pos2 <= len ? availableLen : len - pos2);
                    pos2 += availableLen;
                    if (pos2 >= len) {
                        isCompleted = true;
                        break;

                    }
                }
            }
            try {
                Thread.sleep(5);

            } catch (InterruptedException e) {
                throw new Error(e);
            }
        } while (System.currentTimeMillis() - start < timeout);
        int rlen = pos2 - pos;
        log.debug("read :" + ShutTool.getHex(buf, pos, rlen) + " isCompleted:" + isCompleted + " pos:" + pos2 + "len:" + len + "timeout:" + timeout + "readTime:" + (int) (System.currentTimeMillis() - start));
        return rlen;
    }

    @Override
    public void setParam(String body) {

    }

    @Override
    public void initBuffer() {

    }

}
