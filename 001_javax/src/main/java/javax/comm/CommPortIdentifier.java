/*
 * Keeps a static registry of named ports and hands out exclusive ownership of each one. Loading
 * the class creates the shared serial driver and runs its initialize method, which fills portList
 * through addPortName. Lookups by name then search that list. open either takes a free port from
 * the identifier's driver, or asks the current owner's listeners to release it and polls until it
 * is released or the timeout passes; closeNotifcation clears ownership again. Ownership state
 * (isOpen, cpoAppName, cp) belongs to each identifier, while portList and jspDriver are shared by
 * all of them.
 */
package javax.comm;

import java.io.FileDescriptor;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier extends Object {

	public static final int                   PORT_SERIAL        	= 1;
	public static final int                   PORT_PARALLEL      	= 2;

    /**
     * Owner label set by open as the application name plus the opening thread's name;
     * getCurrentOwner reports it only while isOpen is true.
     */
    private String cpoAppName;
    private CommPort          	cp;
    private boolean         	isOpen;
    private Vector<CommPortOwnershipListener>    cpoListenerList;
    /**
     * True only while open is calling a listener with PORT_OWNERSHIP_REQUESTED, so a
     * closeNotifcation made during that call skips the PORT_UNOWNED broadcast.
     */
    private boolean         	inCallback = false;
    
    protected String            cpName;
    protected int               cpType;
    protected CommDriver 		cpDriver;
    /**
     * portList is declared and initialized before jspDriver and the static block, so it already
     * exists when the driver's initialize registers ports into it.
     */
    protected static Vector<CommPortIdentifier> portList = new Vector<CommPortIdentifier>();
    protected static CommDriver jspDriver = new JSPDriver();
    
    static {
    	jspDriver.initialize();
    }


    private CommPortIdentifier(String portName, int portType, CommDriver driver) {
        this.cpName   = portName;
        this.cpType   = portType;
        this.cpDriver = driver;
        this.cpoListenerList = new Vector<CommPortOwnershipListener>();
    }

    /**
     * Drops every registered identifier and rescans with a new driver; identifiers obtained
     * earlier keep their own state but are no longer found by lookups.
     */
    public static void initAgain() {
    	portList = new Vector<CommPortIdentifier>();
    	jspDriver = new JSPDriver();
        jspDriver.initialize();
    }
    
    public static void addPortName(String portName, int portType, CommDriver driver) {
        CommPortIdentifier cpid;
        // A null driver means the shared serial driver.
        if (driver == null)
            driver = jspDriver;
        // remove existing port with same named (new port overrides)
        Enumeration<CommPortIdentifier> list = portList.elements();
        // Names are compared ignoring case, so registering "com1" after "COM1" leaves only the new
        // entry.
        while (list.hasMoreElements()) {
            cpid = list.nextElement();
            if (cpid.getName().equalsIgnoreCase(portName))
                portList.removeElement(cpid);
        }
        // add port
        cpid = new CommPortIdentifier(portName, portType, driver);
        portList.addElement(cpid);
    }

    static public CommPortIdentifier getPortIdentifier(CommPort port)
    throws NoSuchPortException {
        System.out.println("CommPortIdentifier.getPortIdentifier(CommPort port)");
        String errMsg = "Not currently implemented";
        System.out.println(errMsg);
        throw new NoSuchPortException(errMsg);
    }
    static public CommPortIdentifier getPortIdentifier(String portName)
    throws NoSuchPortException {
        CommPortIdentifier cpid =  null;
        // Scans in registration order and returns the first match; this exact comparison is
        // case-sensitive, unlike the replacement check in addPortName.
        for (int i = 0; i < portList.size(); i++) {
            cpid = portList.elementAt(i);
            String devName = cpid.getName();
            if (devName.equals(portName))
                return cpid;
            // also accept a device name twice as long that starts with the requested name
            if (devName.length() == (portName.length() * 2)) {
                // Example: a request for "COM1" (4 characters) also matches an 8-character name
                // such as "COM1XXXX", because ndx reaches 4 with every leading character equal.
                char[] portChars = portName.toCharArray();
                char[] devChars = devName.toCharArray();
                int ndx;
                for (ndx = 0; ndx < portName.length(); ndx++) {
                    if (portChars[ndx] != devChars[ndx])
                        break;
                }
                if (ndx == portName.length())
                    return cpid;
            }
        }
        throw new NoSuchPortException(portName + ": not found in port list.");
    }
    public CommPort open(FileDescriptor fd)
    throws UnsupportedCommOperationException {
        System.out.println("CommPortIdentifier.open(FileDescriptor fd)");
        String errMsg = "Not currently implemented";
        System.out.println(errMsg);
        throw new UnsupportedCommOperationException(errMsg);
    }

    /**
     * timeout is in milliseconds and is used only when the port is already owned; with no
     * ownership listeners registered, an owned port fails at once.
     */
    public CommPort open(String appName, int	timeout)
    throws PortInUseException {

        int napTime = 100;
        if (this.isOpen) {
            // port is open; request owner to close
            long reqTime = System.currentTimeMillis();
            long tmoTime = reqTime + timeout;

            // request close via PortOwnershipEvent if available,
            // no request if no listeners (PortInUseException)
            if (this.cpoListenerList.size() == 0)
                throw new PortInUseException(cpName + " is owned by " + this.cpoAppName, this.cpoAppName);

            // send ownershipEvent to all registered listeners
            CommPortOwnershipListener cpo;
            for (int i = 0; i < this.cpoListenerList.size(); i++) {
                cpo = this.cpoListenerList.elementAt(i);
                // Set around each call so that an owner closing the port from inside the callback
                // only clears isOpen, without sending PORT_UNOWNED back into this loop.
                this.inCallback = true;
                cpo.ownershipChange(CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED);
                this.inCallback = false;
            }
            // allow this port to close
            do {
                // Naps 100 ms at a time, so a 500 ms timeout allows about five checks; an
                // interrupt restores the thread's interrupt flag and stops waiting at once.
                try { Thread.sleep(napTime); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
            while ((this.cp.name != null) && (System.currentTimeMillis() < tmoTime));

            // port was not given up before the timeout
            if (this.isOpen)
                throw new PortInUseException(cpName + " is owned by " + this.cpoAppName, this.cpoAppName);
        }

        // For example, appName "logger" on thread "main" gives the owner "logger:main".
        this.cpoAppName = appName + ":" + Thread.currentThread().getName();
        this.cp = cpDriver.getCommPort(cpName, cpType);
        if (this.cp == null) {
            // The driver's last error message explains the failure; unlike the in-use case, this
            // exception carries no owner name.
            String eMsg = "Could not open " + cpName + " " + cpDriver.getLastErrMsg();
            throw new PortInUseException(eMsg);
        }
        // The back-reference and name let the port find this identifier again.
        this.cp.id = this;	// so this CommPort knows where it came from
        this.cp.name = cpName;
        this.isOpen = true;
        // Listeners hear PORT_OWNED only after isOpen is set, so a listener calling
        // getCurrentOwner sees the new owner.
        for (int i = 0; i < this.cpoListenerList.size(); i++) {
            CommPortOwnershipListener cpo = this.cpoListenerList.elementAt(i);
            cpo.ownershipChange(CommPortOwnershipListener.PORT_OWNED);
        }
        return this.cp;
    }
    /**
     * Marks the port free; outside an ownership-request callback it also tells every listener
     * PORT_UNOWNED.
     */
    protected synchronized void closeNotifcation() {
        if (this.inCallback)
            this.isOpen = false;
        else {
            this.isOpen = false;
            for (int i = 0; i < this.cpoListenerList.size(); i++) {
                CommPortOwnershipListener cpo = this.cpoListenerList.elementAt(i);
                cpo.ownershipChange(CommPortOwnershipListener.PORT_UNOWNED);
            }
        }
    }
    public synchronized String getName()	{
        return cpName;
    }
    public int getPortType() {
        return cpType;
    }
    public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
        return portList.elements();
    }
    public synchronized String getCurrentOwner() {
        if (this.isOpen)
            return this.cpoAppName;
        else
            return null;
    }
    public synchronized boolean isCurrentlyOwned() {
        return this.isOpen;
    }
    /**
     * A listener already in the list is not added a second time, so each one is notified once per
     * change.
     */
    public synchronized void addPortOwnershipListener(CommPortOwnershipListener lsnr) {
        if (this.cpoListenerList.contains(lsnr)) {
            System.out.println("addPortOwnershipListener: lsnr already in list");
            return;
        }
        this.cpoListenerList.addElement(lsnr);
    }
    public synchronized void removePortOwnershipListener(CommPortOwnershipListener lsnr) {
        boolean removed = this.cpoListenerList.removeElement(lsnr);
        if (!removed)
            System.out.println("removePortOwnershipListener: lsnr not found");
    }
}
