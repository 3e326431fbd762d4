package Serialio.modem;

import Serialio.SnoopInputStream;
import Serialio.SnoopListener;
import Serialio.SnoopLoop;
import Serialio.SnoopLoopListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.ResourceBundle;

/**<blockquote><pre>
 * Title: Modem
 * Modem.java
 * Description:
 * Class used to send AT (hayes) commands to an external modem.  A typical
 * instantiation:
 * <p>
 *     Modem mdm = new Modem ( ModemInterfaceProvider provider,
 *                             OutputStream outstream,
 *                             InputStream instream );
 *
 * <p>The Modem class sends and receives commands asynchronously.
 * <p>
 *    Modem.INITIALIZE, the modem is reset and configured with the
 *     optional init command.
 *     </p>
 *    Modem.DIAL_BLIND, the modem is instructed to dial without checking if the
 *     remote line (modem) is active.
 *     </p>
 *   Modem.CONNECT, like DIAL_BLIND but the modem will wait for a response
 *     from the remote side.
 *     </p>
 *   Modem.DISCONNECT, the modem is commanded to hang-up the line.
 *     </p>
 *   Modem.STOP, causes the modem to terminate the async request loop and die.
 * <p>
 * A ModemEvent notification is reported after submitting a Modem request.
 * There are three possible reported outcomes:
 * <p>
 * ModemEvent.DONE, the requested action(s) completed successfully.
 * <p>
 * ModemEvent.RING, a ring is incoming.
 * <p>
 * ModemEvent.EXCEPTION, an exception occurred during the requested action.
 * <p>
 * Be sure to implement the ModemInterfaceProvider.modemEvent method to
 * display ModemEvent notifications.
 * <p>
 *
 * </blockquote></pre>
 */
public class Modem implements SnoopLoopListener, SnoopListener {
	/**
	 * Printed to standard output by every constructor, once per instance.
	 */
	private static String banner1 = 
		"Serialio.modem: version 1.5beta";
	private static String banner2 = 
		"Copyright (c) 1999-2002 Acme Serial Works, All Rights Reserved.";

    private String eMsg;

    //.currently executing request code
    private int evRequest;
    /**
     * Zero means no request is pending. A non-zero value blocks further request() callers until
     * the task thread releases it with request(0).
     */
    private int requestCode = 0;

    //.used to stop the modem event dispatch loop
    protected boolean stopRequest;

    //.flag used to indicate if a blind or connect? request
    private boolean dialBlindRequest = true;

    //.set when the dial inside a connect request fails
    private boolean dialFailed = false;

    //.flag to release the request lock before (true) or after notifying the provider
	private boolean notifyBeforeModemEvent = true;

    protected String evMsg;
    protected ModemEvent me;

    //.output stream to the modem
    protected OutputStream mos;

    //.modem input stream source
    protected InputStream mis;

    //.modem interface provider
    protected ModemInterfaceProvider mip;

    //.client notification on status messages from the modem
    protected ModemStatusAcceptor statusMsgNotify = null;

    /**
     * Used by start() and setLocale() to load sMsgs. Every status and error text comes from that
     * bundle, so one of them must run before any request.
     */
    protected Locale curLocale = new Locale("en", "US");
    protected ResourceBundle sMsgs; //instantiated in start


    //.flag to indicate that the modem is initialized
    private boolean isInitialized = false;

    //.flag to indicate that the modem is in a connected state
    private boolean isConnected = false;

    //.used to wait on commands being locally stuffed into the modem
    private SnoopLoop spy;

    //.placed in front of the modem input stream
    private SnoopInputStream sis;

    //.attempt time allowed for the remote modem to respond to dial tones
    private int connectWaitTime = 70; //.seconds

    //.time outs in milliseconds
    private int tmoInit = 3000;

    //.notification of status messages in addition to those provided
    //.by provider.
    private boolean showModemStatus = true;
    private boolean showModemStatusExpert = false;
    private boolean showModemData = false;

    //.modem operation request thread
    private ModemTask mTask;
	
    //.command reply from the modem
    private byte[] reply;

    //.config, dial and command constants
    private byte[] cmdInit = "" . getBytes ( StandardCharsets.UTF_8);
    /**
     * dialBlind writes this prefix, then the number, then cmdEnter; with the defaults the modem
     * receives "ATDT123\r".
     */
    private byte[] dialCmd = "ATDT" . getBytes ( StandardCharsets.UTF_8);
    /**
     * Replies are matched including the leading CR LF, so the bare text "OK" alone does not
     * satisfy a wait.
     */
    private byte[] ansOK = "\r\nOK" . getBytes ( StandardCharsets.UTF_8);
    /**
     * Sent with no trailing cmdEnter.
     */
    private byte[] cmdAttn = "+++" . getBytes ( StandardCharsets.UTF_8);
    private byte[] cmdEnter = "\r" . getBytes ( StandardCharsets.UTF_8);
    /**
     * DIAL_BLIND and CONNECT requests always dial this field; the number is not passed with the
     * request.
     */
    protected byte[] phoneNumber = "123" . getBytes ( StandardCharsets.UTF_8);

    /**
     * Starts no task thread; call start() before requesting anything.
     */
    public Modem ( ) {
		System.out.println(banner1 + "\n" + banner2);
        mip = null;
        mos = null;
        mis = null;
        stopRequest = false;
        isInitialized = false;
    } //.default constructor

    /**
     * The task thread starts here, so a later start() only loads the message bundle.
     */
    public Modem ( 
			ModemInterfaceProvider   mip, 
			OutputStream os, 
			InputStream  is ) {
        this ( );
        this.mip = mip;
        mos = os;
        mis = is;
        mTask = new ModemTask ( );
        mTask.start ( );
    } //.standard constructor

    /**
     * Starts a new task only when none exists, for example after stop() cleared mTask.
     */
    public void start ( ) {
        sMsgs = ResourceBundle.getBundle ( "Serialio.modem.LangModem", curLocale );
        System.out.println ( "mTask=" + mTask );
        if ( mTask == null ) {
            mTask = new ModemTask ( );
            // Reset so the new task's loop is not ended at once by an earlier STOP.
            stopRequest = false;
            System.out.println ( "Starting new thread" );
            mTask.start ( ); //..if mTask not ended start it              
        }
    } //.start-ModemTask

    public void setLocale ( Locale newLocale ) {
        curLocale = newLocale;
        sMsgs = ResourceBundle.getBundle ( "Serialio.modem.LangModem", curLocale );
    } //.setLocale

    public void setInterfaceProvider ( ModemInterfaceProvider mip ) {
        this.mip = mip;
    } //.setInterfaceProvider

    /**
     * A null argument keeps the current stream. The input stream is wrapped only during
     * INITIALIZE, so a new one is read only after the next INITIALIZE.
     */
    public void setStreams ( OutputStream os, InputStream is ) {
        if ( is != null )               
			mis = is;
        if ( os != null ) 
			mos = os;
    } //.setStreams

    /**
     * Sent exactly as given, with no "\r" appended, and only when longer than one byte.
     */
    public void setInitCommand ( String cmd ) {
        cmdInit = cmd . getBytes ( StandardCharsets.UTF_8);
    } //.setInitCommand

    /**
     * Only the prefix; dialBlind appends the number and "\r".
     */
    public void setDialCommand ( String cmd ) {
        dialCmd = cmd . getBytes ( StandardCharsets.UTF_8);
    } //.setDialCommand

    /**
     * Milliseconds allowed for each ATZ attempt and for ATV1.
     */
    public void setInitTime ( int tmo ) {
        tmoInit = tmo;
    } //.setInitTime

    /**
     * Copy of the bytes from the last read in connect or ringDetect; it is empty before any read.
     */
    public byte[] getConnectMsg ( ) {
        byte[] m = new byte[rdCnt];
        System.arraycopy ( rdBuf, 0, m, 0, rdCnt );
        return m;
    } //getConnectMsg

    public boolean isInitialized ( ) {
        return isInitialized;
    } //.isInitialized

    public void setModemStatusAcceptor ( ModemStatusAcceptor viewer ) {
        statusMsgNotify = viewer;
    }  

    public ModemStatusAcceptor getModemStatusAcceptor ( ) {
        return statusMsgNotify;
    }   //.setModemStatusAcceptor

    /**
     * Seconds; connect multiplies by 1000 in int arithmetic, so 70 gives 70000 ms and values above
     * 2147483 overflow.
     */
    public void setConnectWaitTime ( int timeInSecs ) {
        connectWaitTime = timeInSecs;
    }  

    public int getConnectWaitTime ( ) {
        return connectWaitTime;
    }  //.setConnectWaitTime

    public void setShowModemStatus ( boolean onOff ) {
        showModemStatus = onOff;
    }

    public boolean getShowModemStatus ( ) {
        return showModemStatus;
    }   //.setShowModemStatus

    public void setShowModemStatusExpert ( boolean onOff ) {
        showModemStatusExpert = onOff;
    }

    public boolean getShowModemStatusExpert ( ) {
        return showModemStatusExpert;
    }   //.setShowModemStatusExpert

    public void setShowModemData ( boolean onOff ) { 
        showModemData = onOff; 
	}

    public boolean getShowModemData ( ) { 
		return showModemData; 
	} 

    public void setPhoneNumber ( String number ) {
        phoneNumber = number . getBytes ( StandardCharsets.UTF_8);
    }

    public String getPhoneNumber ( ) {
        return new String ( phoneNumber, StandardCharsets.UTF_8);
    }

	/**
	 * true releases the request handshake before the provider callback, so the callback can call
	 * request() without waiting on its own thread.
	 */
	public void setNotifyBeforeModemEvent ( boolean s ) {
		notifyBeforeModemEvent = s;
	} //.setNotifyBeforeModemEvent

	public boolean getNotifyBeforeModemEvent ( ) {
		return notifyBeforeModemEvent;
	} //.getNotifyBeforeModemEvent

	//.snoop listener for the spy, data the is never associated with a reply
    @Override
    public void snoopLoopEvent ( byte[] streamData, int cnt ) {
        if ( showModemData ) 
            statusMsg ( new String ( streamData, 0, cnt, StandardCharsets.UTF_8) );
    } //.snoopLoopEvent

	//.snoop listener for the management snoop input stream
    @Override
    public void snoopEvent ( byte[] snoopData ) {
        reply = snoopData;
        sis.removeSnoop ( this );
    } //.snoopEvent

    //.request operation switches, code, wait, notify or abort
    private Object lock = new Object ( );
    /**
     * Request codes; 0 is reserved for "no request". The code in force is also copied into each
     * ModemEvent.
     */
    public static final int INITIALIZE   = 1;
    public static final int DIAL_BLIND   = 2;
    public static final int CONNECT      = 3;
    public static final int ABORT        = 4;
    public static final int DISCONNECT   = 5;
    public static final int WAIT_DONE    = 6;
    public static final int STOP         = 7;
    public static final int WAIT_RING    = 8;

	//.wait on lock for a request to arrive
    private int getRequest ( ) {
        synchronized ( lock ) {
	        //.wait-on-request
            while ( requestCode == 0 ) {
                try { 
                    lock.wait ( );   
                } //.try-while
                catch ( InterruptedException e ) {
                    if ( requestCode == STOP )
                        return STOP;
                } //.catch-Interrupted
            } //.while-wait
			//.hand off requestCode
            int code = requestCode; 
            return code;
        } //.synchronized
    } //.getRequest

    /**
     * Code 0 releases the pending request. Any other code first waits for the previous request to
     * be released.
     */
    public void request ( int code ) {
        synchronized ( lock ) {
            if ( code == 0 ) {
                requestCode = 0;
                lock.notifyAll ( );
                return;
            } //.if-Done
            while ( requestCode != 0 ) {
                try { 
                    lock.wait ( );   
                } //.try-while
                catch ( InterruptedException e ) {
					// The interrupt is only printed; the wait continues.
					e.printStackTrace ( );
                } //.catch-Interrupted
            } //.while-wait
            requestCode = code;
            lock.notifyAll ( );
        } //.synchronized
    } //.request

    /**
     * The single worker that runs requests one at a time. Handlers release the request through
     * doModemEvent; WAIT_DONE and STOP release it directly.
     */
    class ModemTask extends Thread {

        @Override
        public void run ( ) {
            while ( stopRequest == false ) {
                int rCode = getRequest ( );
                // Lets each handler tag its event with the request that started it.
                evRequest = rCode;

                switch ( rCode ) {
				
                    case INITIALIZE: 
                         initialize ( );           
                         break;

                    case DIAL_BLIND: 
                         // Marks this as a plain dial, so dialBlind sends its own event.
                         dialBlindRequest = true;
                         dialBlind ( phoneNumber );    
                         break;

                    case CONNECT: 
                         // false stops the nested dialBlind from reporting or releasing, so only
                         // connect's event is sent.
                         dialBlindRequest = false;
                         connect ( phoneNumber );     //.connect makes a blind call 
                         break;                       //.and waits for the modem response

                    case ABORT: 
                         abort ( );                 
                         request ( 0 );
                         break;

                    case DISCONNECT: 
                         disconnect ( );         
                         break;

					//.allow waiting after a pending command completes
					case WAIT_DONE: 
						 request ( 0 );              
						 break;

                    case STOP: 
                         request ( 0 );                  
                         // Ends the loop after this pass; clearing mTask lets start() create a new
                         // thread.
                         stopRequest = true; 
                         mTask = null;
                         break;

                    //.wait for modem ring
                    case WAIT_RING: 
						 ringDetect ( );
                         break;

					default: 
                         break;
                } //.switch
            } //.while-!stopRequest
            // A STOP stored while a request was ending is released here, as the STOP case does.
            if ( requestCode == STOP )
                request ( 0 );
        } //.run
    } //.class-ModemTask

    /**
     * A provider and both streams are required before any modem I/O.
     */
    protected void checkOpen ( ) throws ModemException {
        if ( (mip==null) || (mos==null) || (mis==null) )
            throw new ModemException ( sMsgs.getString("configBad") );
    } //.checkOpen

    protected void checkInitialized ( ) throws ModemException {
        if ( !isInitialized )
            throw new ModemException ( sMsgs.getString("notInit") );
    } //.checkInitialized

    /**
     * With notifyBeforeModemEvent false the request stays held until modemEvent returns.
     */
    private void doModemEvent ( ModemEvent me ) {
		if ( notifyBeforeModemEvent )
            request ( 0 );

        mip.modemEvent ( me );
		if ( !notifyBeforeModemEvent )
	        request ( 0 );
    } //.doModemEvent

	//.initialize the modem (ATZ, ATV1 and the optional init command)
    private void initialize ( ) {
        try {
            //.check for open configuration and init final parameters
            checkOpen ( );
            statusMsg ( sMsgs.getString("initialize") + "..." );

        statusMsgExpert ( "Set DTR..." );
          // DTR is raised, then held for 1 s before the first command.
          mip.setDTR ( true );
          Thread.sleep ( 1000 );

          //.wrap the input stream with a management wrapper to allow
          //.snooping for connect, busy,
          sis = new SnoopInputStream ( mis );
          spy = new SnoopLoop ( this, sis, 100 );

          byte[] cmdATZ      = "ATZ\r" . getBytes ( StandardCharsets.UTF_8);
          byte[] cmdWords    = "ATV1\r" . getBytes ( StandardCharsets.UTF_8);

          // A missing reply gets one retry after a 100 ms DTR drop. With tmoInit 3000, ATZ can
          // take about 6.1 s on top of the 1 s DTR wait.
          if ( !cmdReply ( cmdATZ , ansOK, tmoInit ) ) {

				//.no answer, cycle DTR and retry once
				toggleDTR ( );

			if ( !cmdReply ( cmdATZ, ansOK, tmoInit ) ) {
					//.modem not responding
					eMsg = sMsgs.getString( "connectedTo" ) + 
						" " + mip.getDevName() + " " + sMsgs.getString( "notResponding" );
            		throw new ModemException ( eMsg );
				} //.if-!ATZ retry
			} //.if-!ATZ

		//.select word result codes (ATV1)
		//. wait for response from modem
			if ( !cmdReply ( cmdWords, ansOK, tmoInit ) ) {
					throw new ModemException ( sMsgs.getString("setWordModeFailed") );
			} //.if-!ATV1

			// An empty or one-byte command is skipped; the 10 s reply limit does not use tmoInit.
			if ( cmdInit . length > 1 ) {
				statusMsg ( sMsgs.getString("configure") + "..." );
                if ( !cmdReply ( cmdInit, ansOK, 10000 ) ) {
                    //.couldn't receive an ack from modem
                    eMsg = sMsgs.getString ( "noAckConfig" );
                    throw new ModemException ( eMsg );
                } //.if-!ansOK-ATB
            } //.if-initCommand

            pause ( 100 ); //.give time for settings to take root
            evMsg = sMsgs.getString("initDone");
            me = new ModemEvent ( this, evRequest, ModemEvent.DONE, evMsg );
            // Set only after every reply succeeds; a failure leaves the flag as it was.
            isInitialized = true;
        } //.try-initialize

        catch ( Exception e ) {
            evMsg = e.getMessage ( );
            me = new ModemEvent ( this, evRequest, ModemEvent.EXCEPTION, evMsg );
        } //.catch-Exception
        // Sends DONE or EXCEPTION and releases the request either way.
        doModemEvent ( me );

    } //.initialize

    /**
     * Runs on the caller's thread, not the task; the result of the "+++" reply wait is ignored.
     */
    public void commandMode ( ) 
        throws IOException, InterruptedException {
        checkOpen ( );
        checkInitialized ( );
        //.give the modem time to see transmit and enter command mode
        statusMsg ( sMsgs.getString("sndAttnCmd") );
        cmdReply ( cmdAttn, ansOK, 4000 );
    } //.commandMode

	//.issue a connectionless dial request to the modem
    private void dialBlind ( byte[] number ) {
        try {
            checkOpen ( );
            checkInitialized ( );

			// The message shows the phoneNumber field while the argument is written; every call
			// here passes that same array.
			String numStr = new String ( phoneNumber, StandardCharsets.UTF_8);
            statusMsg ( sMsgs . getString("dialNumber") + " " + numStr + "..." );
            mos . write ( dialCmd );
            mos . write ( number );
            mos . write ( cmdEnter );
            mos . flush ( );
            evMsg = sMsgs.getString("dialBlindDone");
            me = new ModemEvent ( this, evRequest, ModemEvent.DONE, evMsg );
        } //.try-dialBlind

        catch ( Exception e ) {
            e.printStackTrace ( );
            dialFailed = true;
            evMsg = e.getMessage ( );
            me = new ModemEvent ( this, evRequest, ModemEvent.EXCEPTION, evMsg );
        } //.catch-Exception

        // Inside connect nothing is reported here; connect sends the single event.
        if ( dialBlindRequest )
            doModemEvent ( me );
    } //.dialBlind

	//.modem dial initiator, wait for successful connect
    private void connect ( byte[] number ) {
        try {
            checkOpen ( );
            checkInitialized ( );
            isConnected = false;

            // Snoops are registered and reply is cleared before dialing, so an early result code
            // is not missed.
            sis.addSnoop ( this, "\r\nNO DIALTONE", true );
            sis.addSnoop ( this, "\r\nNO CARRIER", true );
            sis.addSnoop ( this, "\r\nCONNECT", true );
            sis.addSnoop ( this, "\r\nBUSY", true );

            reply = null;
            dialFailed = false;
            if ( number != null ) {
                // Tags any event made during the dial as DIAL_BLIND, then restores CONNECT for the
                // final event.
                evRequest = DIAL_BLIND;
                dialBlind ( number );
            } //.if-number

            evRequest = CONNECT;
            if ( dialFailed )
                throw new ModemException ( evMsg );
			long connectWaitBeg = System.currentTimeMillis();
            // Polls every 500 ms, so a result can be seen up to about half a second late; the body
            // always runs at least once.
            long connectWaitEnd = System.currentTimeMillis() + ( connectWaitTime * 1000 );
			long curTime;
            do {
                // Each read overwrites rdBuf from index 0; rdCnt keeps only the last count.
                if ( sis.available() > 0 )
                    rdCnt = sis . read ( rdBuf );
                if ( reply != null ) 
                    break;
                Thread.sleep ( 500 );
                curTime = System.currentTimeMillis();
            } while ( curTime  < connectWaitEnd );
			connectWaitEnd = System.currentTimeMillis();
			long connectWait = connectWaitEnd - connectWaitBeg;
            if ( reply == null ) {
                eMsg = sMsgs.getString("tmoResponse");
                throw new ModemException ( eMsg );
            } //.if-!reply

            statusMsgExpert ( sMsgs.getString("responseAfter") + " " + connectWait + " ms" );
            // Failure words are tested before CONNECT. A reply matching none of them still ends as
            // DONE, with isConnected false.
            if ( contains ( "NO DIALTONE" ) ) {
                eMsg = sMsgs.getString("noDialTone");
                throw new ModemException ( eMsg );
            } //.if-NO DIALTONE

            if ( contains ( "BUSY" ) ) {
                eMsg = sMsgs.getString("numberBusy");
                throw new ModemException ( eMsg );
            } //.if-BUSY

            if ( contains ( "NO CARRIER" ) ) {
                eMsg = sMsgs.getString("noCarrier");
                throw new ModemException ( eMsg );
            } //.if-NO CARRIER

            if ( contains ( "CONNECT" ) ) {
                isConnected = true;
                statusMsg ( sMsgs.getString("connected") );
            } //.if-CONNECT

            eMsg = sMsgs.getString("connectDone");
            me = new ModemEvent ( this, evRequest, ModemEvent.DONE, eMsg );
        } //.try-connect
        catch ( Exception e ) {
            evMsg = e.getMessage ( );
            me = new ModemEvent ( this, evRequest, ModemEvent.EXCEPTION, evMsg );
        } //.catch-Exception

        doModemEvent ( me );
    } //.connect

	//.hang up the modem
    private void disconnect ( ) {
        try {
            // Hang-up is done only by dropping DTR; no AT command is sent.
            if ( isConnected ) {
                mip.setDTR ( false );
                isConnected = false;
                eMsg = sMsgs.getString("disconnected");
                me = new ModemEvent ( this, evRequest, ModemEvent.DONE, eMsg );
                // Returns so that only one event is sent.
                doModemEvent ( me );
                return;
            } //.if-isConnected
            // Not connected is reported as an EXCEPTION event.
            eMsg = sMsgs.getString("notConnected");
            me = new ModemEvent ( this, evRequest, ModemEvent.EXCEPTION, eMsg );
        } //.try-ModemDisconnect
        catch ( Exception e ) {
            eMsg = e.getMessage ( );
            me = new ModemEvent ( this, evRequest, ModemEvent.EXCEPTION, eMsg );
        } //.catch-Exceptino

        doModemEvent ( me );
    }   //.disconnect

    //.send a command and wait up to tmo ms for the expected reply
    //.from the modem
    public boolean cmdReply ( String snd, String waitData, int tmo )
        throws IOException, InterruptedException {
        return ( cmdReply ( snd . getBytes ( StandardCharsets.UTF_8), waitData . getBytes ( StandardCharsets.UTF_8), tmo ) );
    } //.cmdReply String

    /**
     * Writes the bytes unchanged and unflushed. Returns true only if the spy sees waitData within
     * tmo ms; a negative result means no match.
     */
    public boolean cmdReply ( byte[] snd, byte[] waitData, int tmo )
        throws IOException, InterruptedException {
        eMsg = sMsgs.getString("sendingCmd") + ": " + new String ( snd, StandardCharsets.UTF_8);
        statusMsgExpert ( eMsg );
        mos . write ( snd );

        eMsg = sMsgs.getString("waiting") + " " + tmo + " ms " + sMsgs.getString("forReplyOf") + ": " + new String ( waitData, StandardCharsets.UTF_8);
        statusMsgExpert ( eMsg );

        int snoopTime = spy . waitFor ( waitData, tmo );
        if ( snoopTime > -1 )
            return true;
        return false;
    } //.cmdReply byte

	//.hang on the input stream waiting for a "RING" control response
    private void ringDetect ( ) {
        try {
            checkOpen ( );
            checkInitialized ( );
            isConnected = false;
		    sis.addSnoop ( this, "RING", true );
            reply = null;
			long ringWaitBeg = System.currentTimeMillis();
			long ringWaitEnd = 0;
			long ringWait = 0;
			do {
                if ( sis.available() > 0 )
                    rdCnt = sis.read ( rdBuf );
                if ( reply != null ) {
					ringWaitEnd = System.currentTimeMillis();
					ringWait = ringWaitEnd - ringWaitBeg;
					evMsg = sMsgs.getString("gotRing");
					statusMsgExpert ( evMsg + " : " + ringWait + " ms" );
					me = new ModemEvent ( this, evRequest, ModemEvent.RING, evMsg );
					// The first ring sends a RING event and ends the wait; doModemEvent
					// releases the request.
					doModemEvent ( me );
					return;
				} //.if-reply
				Thread.sleep ( 500 );
			} while ( !stopRequest );
		} //.try-ModemRing
		catch ( Exception e ) {
			evMsg = e.getMessage ( );
			me = new ModemEvent ( this, evRequest, ModemEvent.EXCEPTION, evMsg );
		} //.catch-Exceptino

        doModemEvent ( me );
    } //.ringDetect

    public void setDTR ( boolean onOff ) 
        throws IOException {
        mip.setDTR ( onOff );
    } //.SetDTR

    public void write ( String data ) 
        throws IOException {
        mos . write ( data . getBytes ( StandardCharsets.UTF_8) );
    } //.write (String)

    public void write ( byte[] data ) 
        throws IOException {
        mos . write ( data );
    } //.write (byte[])

	//.cycle DTR
    private void toggleDTR ( ) 
		throws IOException, InterruptedException {
        // DTR stays low for 100 ms.
        mip.setDTR  ( false );
        pause ( 100 );
        mip.setDTR  ( true );
    } //.toggleDTR

    //.optional status messages to the GUI
    public void statusMsgExpert ( String msg ) {
        if ( showModemStatusExpert == false )
            return;
        System.out.print ( msg + "\n" );
    } //.statusMsgExpert

    /**
     * Goes to the acceptor when one is set, otherwise to standard output.
     */
    public void statusMsg ( String msg ) {
        if ( showModemStatus == false )
            return;
        if ( statusMsgNotify != null ) 
            statusMsgNotify . statusMsgEvent ( msg );
        else
            System.out.print ( msg + "\n" );
    } //.statusMsg

    /**
     * On standard output this gives a blank line after the message, because statusMsg adds its own
     * newline.
     */
    public void statusMsgLn ( String msg ) {
        statusMsg ( msg + "\n" );
    } //.statusMsgln

    private void pause ( int waitTime ) 
        throws InterruptedException {
        Thread.sleep ( waitTime );
    } //.pause

	//.abort the modem request cycle (Memo: This operation is not synchronized so
	//.it can step in a currently running request)
    public void abort ( ) {
        if ( mTask != null )
            mTask . interrupt ( );
        isInitialized = false;
        if ( spy != null )
            spy . abort ( );
    } //.abort

	//.terminate the modem thread
    public void stop ( ) {
        // STOP is stored before the interrupt, so a task waiting in getRequest sees STOP in its
        // catch and returns it.
        synchronized ( lock ) {
            requestCode = STOP;
            stopRequest = true;
            abort ( );
            mTask = null;
        }
    } //.stop

    /**
     * Byte-wise search of reply, which must not be null. For example, "\r\nBUSY\r\n" contains
     * "BUSY".
     */
    public boolean contains ( String toMatch ) {
        if ( reply . length < toMatch . length ( ) )
            return false;
        byte[] s = toMatch . getBytes ( StandardCharsets.UTF_8);
		int compareNdx = 0;
		for ( int i = 0 ; i < reply . length ; i++ ) {
			int b = reply [ i ];
			if ( s [ compareNdx ] == b ) {
				compareNdx++;
				if ( compareNdx == s . length )
					return true;
				}
			else {	
				//.abandon the partial match				
				compareNdx = 0;
				//.check for a leading char match
				if ( s [ 0 ] == b ) compareNdx++;
			    }
		    }
		return false;
    } //.contains

    /**
     * Covers all 512 bytes, not just rdCnt. Bytes 0x00 to 0x20 appear as names, so 0x0D gives
     * "<CR>" and 0x20 gives "<SP>".
     */
    public String hexString ( ) {
        StringBuffer sb = new StringBuffer ( );
        for ( int i=0; i<rdBuf.length; i++ ) {
            char ch = (char) rdBuf [ i ];
            if ( ch < 0x21 )
                sb . append ( "<" + controlName [ ch ] + ">" );
            else
                sb . append ( ch );
        } //.for-length
        return new String ( sb ); 
    } //.hexString

    //.read buffer
    protected byte[] rdBuf = new byte[512];
    protected int rdCnt;

    /**
     * 33 names for indexes 0 to 32, matching the ch < 0x21 test in hexString.
     */
    protected String controlName[] = {
              "NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL",
               "BS",  "HT",  "LF",  "VT",  "FF",  "CR",  "SO",  "SI",
              "DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB",
              "CAN", "EM",  "SUB", "ESC", "FS",  "GS",  "RS",  "US", "SP" };
} //,class-Modem
