package Serialio.modem;

import java.util.EventObject;

/**<blockquote><pre>
 * Title ModemEvent.java. An instance of this is passed to the interface
 * provider's modemEvent(ModemEvent me) method.  The application can then code:
 *     if ( me . getEventRequest ( ) == Modem . DIAL_BLIND ) {...}
 *     String msg = me . getEventMessage ( );
 *
 * </blockquote></pre>
 */
public class ModemEvent extends EventObject {
    /**
     * Event types. Modem creates events of type DONE, EXCEPTION or RING.
     */
    public static final int EXCEPTION = 1;
    public static final int CONNECT   = 2;
	public static final int RING      = 3;
    public static final int OK        = 4;
    public static final int DONE      = 5;

    private int evType;
    private int evRequest;
    private String evMsg;

    /**
     * request is the Modem request code in force when the event is made, and the source is that
     * Modem.
     */
    public ModemEvent ( Modem srcModem, int request, int type, String msg ) {
        super ( srcModem );
        evRequest = request;
        evType = type;
        evMsg = msg;
    } //.default constructor

    public int getEventRequest ( ) {
        return evRequest;
    } //.getEventRequest

    public int getEventType ( ) {
        return evType;
    } //.getEventType

    public String getEventMessage ( ) {
        return evMsg;
    } //.getEventMessage

    @Override
    public String toString ( ) {
        return new String (
            "ModemEvent: request=" + evRequest +
            " type=" + evType + " msg=" + evMsg );
    } //.toString
} //.class-ModemEvent
