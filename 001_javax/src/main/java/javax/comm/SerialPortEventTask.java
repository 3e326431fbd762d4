/*
 * Runs a polling thread that watches the line signals, error flags and buffer states of one serial
 * port and reports changes to a single listener. run waits until the port is open, then every
 * period milliseconds checks each enabled event through EventWatch.isEvent and delivers a
 * SerialPortEvent carrying the previous and new values. Events are enabled one by one through
 * setWatchEvent, and only those the port reports as supported can be turned on. A pause handshake
 * lets other threads stop polling: begPause or waitPause sets pauseTask, run parks in doPause with
 * paused set, and endPause wakes it. abort ends the loop.
 */
package javax.comm;

import Serialio.SerialPortLocal;

import java.io.IOException;
import java.util.TooManyListenersException;

public class SerialPortEventTask extends Thread implements SerialPortEventListener {

    protected SerialPortEventListener   speListener;
    protected SerialPortLocal           jsp;
    protected SerialPort                spx;
    private EventWatch                  evWatch;
    private boolean                     abortTask;
    private boolean                     done;
    private boolean                     paused;
    /**
     * Volatile because other threads set it while run reads it between passes without holding the
     * monitor.
     */
    private volatile boolean            pauseTask;

    public SerialPortEventTask (SerialPort spx, SerialPortLocal jsp) {
        this.jsp = jsp;
        this.spx = spx;
        // jsp must be assigned first, since the EventWatch constructor queries it for supported
        // events.
        this.evWatch = new EventWatch();
        this.abortTask  = false;
        this.done       = false;
        this.pauseTask  = false;
        this.paused     = false;
    }
    /**
     * Keeps parallel arrays that share one index: type, evNames, isSupported, notify and valPrev.
     * The index is also the case number in isEvent.
     */
    class EventWatch {
        protected int[] type =		{6,		// carrier detect
                                     3,		// clear to send
                                     4,		// data set ready
                                     5,		// ring indicator
                                     10,	// break
                                     9,		// framing error
                                     7,		// overrun error
                                     8,		// parity error
                                     1,		// data available
                                     2		// output buffer empty
                                     };
        protected boolean[] isSupported = new boolean[type.length];
        protected String[] evNames = {
                        "sigCD",		        // 6
                        "sigCTS",	            // 3
                        "sigDSR",	            // 4
                        "sigRing", 		        // 5
                        "sigBreak",		        // 10
                        "sigFrameErr", 		    // 9
                        "sigOverrun",  		    // 7
                        "sigParityErr",    		// 8
                        "rxReadyCount",  		// 1
                        "txBufCount"    	    // 2
        };
        protected int length =      evNames.length;
        protected boolean[] notify =  new boolean[length];
        protected boolean[] valPrev = new boolean[length];

        protected EventWatch () {
            for (int i = 0; i < this.length; i++) {
                this.notify[i] = false;
                this.isSupported[i] = true;
            }
            // walk supported array to check for unsupported events
            for (int i = 0; i < this.evNames.length; i++) {
                if (!jsp.isSupported(this.evNames[i]))
                    this.isSupported[i] = false;
            }
        }
        /**
         * Last value read by isEvent; run uses it as the new value of an event and then stores it
         * in valPrev.
         */
        boolean  	eVal;
        boolean     sendSinceTxBufEmpty;
        boolean     readSinceRxBufCheck;
        int         cnt;
        int         prevRxQue = 0;

        /**
         * Cases 0 to 3 report a change from the last delivered level. Cases 4 to 7 report true
         * whenever the flag reads set, with no comparison. Cases 8 and 9 track buffer activity.
         * Any other index throws.
         */
        protected boolean isEvent(int ndx)
        throws java.io.IOException {
            switch (ndx) {
                case(0):
                    eVal = jsp.sigCD();
                    return (eVal != this.valPrev[ndx]) ? true : false;

                case(1):
                    eVal = jsp.sigCTS();
                    return (eVal != this.valPrev[ndx]) ? true : false;

                case(2):
                    eVal = jsp.sigDSR();
                    return (eVal != this.valPrev[ndx]) ? true : false;

                case(3):
                    eVal = jsp.sigRing();
                    return (eVal != this.valPrev[ndx]) ? true : false;

                case(4):
                    return (jsp.sigBreak())  ? true : false;

                case(5):
                    return (jsp.sigFrameErr()) ? true : false;

                case(6):
                    return (jsp.sigOverrun()) ? true : false;

                case(7):
                    return (jsp.sigParityErr()) ? true : false;

                case(8):
                    // allows this method to catch/miss receive states
                    readSinceRxBufCheck = jsp.readSinceRxBufCheck();
                    // Example: prevRxQue 0 and 5 bytes waiting gives true, and prevRxQue becomes
                    // 5. A later check with 5 bytes and no read gives false. After a read drains
                    // the buffer, the count is 0, so the state is reset but false is returned.
                    cnt = jsp.rxReadyCount();
                    if ((cnt != prevRxQue) || (readSinceRxBufCheck)) {
                        prevRxQue = cnt;
                        eVal = false;
                        jsp.clearReadSinceRxBufCheck();
                        readSinceRxBufCheck = false;
                        if (cnt > 0)
                            return true;
                    }
                    return false;

                case(9):
                    // allows this method to catch/miss transmit empty states
                    sendSinceTxBufEmpty |= jsp.sendSinceTxBufEmpty();
                    cnt = jsp.txBufCount();
                    if ((cnt == 0) && (sendSinceTxBufEmpty)) {
                        eVal = false;
                        jsp.clearSendSinceTxBufEmpty();
                        sendSinceTxBufEmpty = false;
                        return true;
                    }
                    return false;

                default:
                    throw new java.io.IOException("Invalid event");
            }
        }
    }
    /**
     * Every slot whose type equals eventType is updated; an unknown type changes nothing, and an
     * unsupported one is reported on the console instead of enabled.
     */
    public void setWatchEvent (int eventType, boolean enable) {
        for (int i = 0; i < this.evWatch.length; i++) {
            if (this.evWatch.type[i] == eventType) {
                if (this.evWatch.isSupported[i])
                    this.evWatch.notify[i] = enable;
                else {
                    String eMsg =   "Unsupported event type: " + this.evWatch.evNames[i]
                                  + ": Some notifyOnXXX methods SHOULD be defined to"
                                  + " throw UnsupportedCommOperationException (this is a javax.comm design flaw)";
                    System.out.println(eMsg);
                }
            }
        }
    }
    /**
     * Only one listener is allowed; a second one is rejected until removeEventListener clears the
     * first.
     */
    public void addEventListener (SerialPortEventListener l)
    throws TooManyListenersException {
        if (this.speListener != null)
            throw new TooManyListenersException("Sun limits listeners to one");
        else
            this.speListener = l;
    }
    public void removeEventListener () {
        this.speListener = null;
    }
    public void serialEvent (SerialPortEvent ev) {
        System.out.println("SerialPortEventTask: no registered listeners");
    }
    /**
     * Milliseconds slept after each polling pass in run; the default is 10.
     */
    public void setCheckPeriod (int millis) {
        this.period = millis;
    }
    /**
     * Returns once run has parked in doPause, checking every 50 ms. After the timeout it throws,
     * but pauseTask stays set, so the task may still pause later.
     */
    public void waitPause (int timeout)
    throws java.io.IOException {
        long begTime;
        long curTime;
        long endTime;
        int  napTime = 50;

        begTime = curTime = System.currentTimeMillis();
        endTime = begTime + timeout;

        begPause();		// say pause
        while (curTime < endTime) {
            synchronized (this) {
                if (this.paused)
                    return;
            }
            try { Thread.sleep(napTime); } catch(InterruptedException e) {}
            curTime = System.currentTimeMillis();
        }
        throw new java.io.IOException(getClass().getName() + ": Task not paused before timeout");
    }
    public void begPause() {
        this.pauseTask = true;
    }
    public synchronized boolean isPaused() {
        return this.paused;
    }
    /**
     * Shares the monitor with doPause, so notify wakes the wait there, and the cleared flag lets
     * it leave its loop.
     */
    public synchronized void endPause() {
        this.pauseTask = false;
        notify();	// wake the paused task
    }
    int period = 10;
    SerialPortEvent se;
    public void run () {
        // wait for open
        while (!this.jsp.isOpen()) {
            try { Thread.sleep(100); } catch(InterruptedException e) { break; }
        }
        while (!abortTask) {
            try {
                // Events are checked only while a listener is registered; an exception from a
                // check or from the listener skips the rest of that pass but keeps the thread
                // running.
                if (this.speListener != null) {
                    try {
                        int len = this.evWatch.length;
                        for (int i = 0; i < len; i++) {
                            if (this.evWatch.notify[i]) {
                                if (this.evWatch.isEvent(i)) {
                                    // Built with valPrev as the old value and eVal as the new one;
                                    // valPrev is updated only after the listener returns.
                                    se = new SerialPortEvent(this.spx, this.evWatch.type[i], this.evWatch.valPrev[i], this.evWatch.eVal);
                                    speListener.serialEvent(se);
                                    this.evWatch.valPrev[i] = this.evWatch.eVal;
                                }
                            }
                        }
                    }
                    catch (java.io.IOException ioe) { }
                    catch (Exception e) { }
                }
                // The pause request is checked only between passes, so a pass already under way
                // finishes first.
                if (this.pauseTask)
                    doPause();	// signaled by an external call to begPause();
                // An interrupt from abort lands here or in the sleep; it is caught, and the loop
                // then re-reads abortTask.
                Thread.sleep(period);
            }
            catch (InterruptedException e) { }
        }
        waitDone(true);
    }
    /**
     * paused is set and cleared under the monitor that isPaused and waitPause read. wait releases
     * the monitor so endPause can enter, and the loop re-waits on early wakeups. An interrupt
     * prints the trace and leaves the pause even if pauseTask is still set.
     */
    private void doPause() {
        synchronized (this) {					// synchronized to synchronize setting paused
            try {
                this.paused = true;
                while(pauseTask)
                    wait();
            }
            catch (InterruptedException pe) {
                pe.printStackTrace();
            }
            this.paused = false;
        }
    }
    public void abort() {
        this.abortTask = true;
        this.interrupt();	    // just-in-case
    }
    /**
     * With true, wakes every thread waiting on this task's monitor; run calls it once on exit, and
     * false does nothing.
     */
    public synchronized void waitDone(boolean done) {
        if (done) {
            notifyAll();
        }
    }
}
