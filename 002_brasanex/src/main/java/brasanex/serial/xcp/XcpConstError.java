/*
 * Holds a flat table of int error codes as interface constants, so a class that implements or
 * imports it can compare a returned code against a name. The values run without gaps from 0 to 52,
 * then resume in separate groups at 101 to 113, 201 and 252 to 254. They top out at 255, so every
 * code fits in one unsigned byte.
 */
package brasanex.serial.xcp;

/**
 * Fields of an interface are implicitly public, static and final, so each code here is a
 * compile-time constant that the compiler inlines into the classes using it; changing a value
 * means recompiling those classes too.
 */
public interface XcpConstError {
	/**
	 * Zero is the only value given to success, so a test of result != XCPERR_NOERROR separates
	 * every other code from a clean result.
	 */
	public static final int XCPERR_NOERROR               =  0;
	public static final int XCPERR_VOIDPOINTER           =  1;
	public static final int XCPERR_NOMEMORY              =  2;
	public static final int XCPERR_CONNECTFAILED         =  3;
	public static final int XCPERR_INITCONNFAILED        =  4;
	public static final int XCPERR_SETSPEEDFAILED        =  5;
	public static final int XCPERR_DISCONNECTFAILED      =  6;
	public static final int XCPERR_CONNNOTOPEN           =  7;
	public static final int XCPERR_TIMEOUT               =  8;
	public static final int XCPERR_UPSCOMMLOST           =  9;
	public static final int XCPERR_READERROR             = 10;
	public static final int XCPERR_WRITEERROR            = 11;
	public static final int XCPERR_SHORTREAD             = 12;
	public static final int XCPERR_SHORTWRITE            = 13;
	public static final int XCPERR_NOINPUT               = 14;
	public static final int XCPERR_NOOUTPUT              = 15;
	public static final int XCPERR_STREAMNOTSUPPORTED    = 16;
	public static final int XCPERR_ALREADYCONNECTED      = 17;
	public static final int XCPERR_BADSFDHEADER          = 18;
	public static final int XCPERR_BADBLOCKID            = 19;
	public static final int XCPERR_BADLENGTH             = 20;
	public static final int XCPERR_BADSEQUENCE           = 21;
	public static final int XCPERR_BADCHECKSUM           = 22;
	public static final int XCPERR_BLOCKNOTFOUND         = 23;
	public static final int XCPERR_NOSOCKET              = 24;
	public static final int XCPERR_ACTIONNOTSUPPORTED    = 25;
	public static final int XCPERR_DATAINVALID           = 26;
	public static final int XCPERR_NOFROMHOST            = 27;
	public static final int XCPERR_NOFROMADDR            = 28;
	public static final int XCPERR_ENDOFDATA             = 29;
	public static final int XCPERR_NOTCLONEBLOCK         = 30;
	public static final int XCPERR_METERNOTSUPPORTED     = 31;
	public static final int XCPERR_ALARMNOTSUPPORTED     = 32;
	public static final int XCPERR_PARAMNOTSUPPORTED     = 33;
	public static final int XCPERR_BADACKCODE            = 34;
	public static final int XCPERR_BLOCKNOTSUPPORTED     = 35;
	public static final int XCPERR_BUFFERTOOSMALL        = 36;
	public static final int XCPERR_BADTIME               = 37;
	public static final int XCPERR_BADOUTPUTINDICATOR    = 38;
	public static final int XCPERR_MODEM_ERROR           = 39;
	public static final int XCPERR_MODEM_BUSY            = 40;
	public static final int XCPERR_MODEM_NO_CARRIER      = 41;
	public static final int XCPERR_MODEM_NO_ANSWER       = 42;
	public static final int XCPERR_MODEM_NO_DIALTONE     = 43;
	public static final int XCPERR_CTRLCMDNOTSUPPORTED   = 44;
	public static final int XCPERR_SNMPERROR             = 45;
	public static final int XCPERR_BUSYRETRY             = 46;
	public static final int XCPERR_SNMPBADMATCH          = 47;
	public static final int XCPERR_DEVICE_SUSPENDED      = 48;
	public static final int XCPERR_PARAMINVALID          = 49;
	public static final int XCPERR_PARAMOUTOFRANGE       = 50;
	public static final int XCPERR_UNRECOGNIZED          = 51;
	public static final int XCPERR_DISABLEVERIFY         = 52;
	/**
	 * The numbered group starts at 101 and rises by one per name, so XCPERR_PARM1 + (n - 1) yields
	 * XCPERR_PARMn for n from 1 to 10; for example, n = 4 gives 104.
	 */
	public static final int XCPERR_PARM1                 =101;
	public static final int XCPERR_PARM2                 = 102;
	public static final int XCPERR_PARM3                 = 103;
	public static final int XCPERR_PARM4                 = 104;
	public static final int XCPERR_PARM5                 = 105;
	public static final int XCPERR_PARM6                 = 106;
	public static final int XCPERR_PARM7                 = 107;
	public static final int XCPERR_PARM8                 = 108;
	public static final int XCPERR_PARM9                 = 109;
	public static final int XCPERR_PARM10                = 110;

	/**
	 * These codes follow XCPERR_PARM10 directly at 111, so a range check for the numbered group
	 * has to stop at 110.
	 */
	public static final int XCPERR_TIME_SET              = 111;
	public static final int XCPERR_EMS_PANEL_REMOVED     = 112;
	public static final int XCPERR_COM_LOST              = 113;

	public static final int XCPERR_UNKNOWN_DEBUGOUT      = 201;

	/**
	 * These three codes sit just below XCPMAXERROR, leaving 114 to 200 and 202 to 251 unassigned.
	 */
	public static final int XCPERR_MSGONLY     =252;
	public static final int XCPERR_ENTER_MSGONLY = 253;
	public static final int XCPERR_EXIT_MSGONLY = 254;

	/**
	 * This is the upper bound for the codes: every constant above lies between 0 and 255, the
	 * largest unsigned 8-bit value.
	 */
	public static final int XCPMAXERROR                 = 255;
}
