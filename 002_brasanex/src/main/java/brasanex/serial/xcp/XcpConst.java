package brasanex.serial.xcp;

public interface XcpConst
{
  /**
   * Outputs values.
   */
  int ALL_OUTPUTS = 0xFF;

  /**
   * Connection styles.
   */
  int CONNSTYLE_UNKNOWN  = 0x00; /* Unknown. */
  int CONNSTYLE_SERIAL   = 0x01; /* A RS-232 port. */
  int CONNSTYLE_NETWORK  = 0x02; /* A network port. */
  int CONNSTYLE_USB      = 0x03; /* USB. */
  int CONNSTYLE_SNMP     = 0x04; /* SNMP over a network. */
  int CONNSTYLE_PASSTHRU = 0x05; /* Pass Thru. */
  int CONNSTYLE_DIALOUT  = 0x06; /* The unit dials out, we listen. */
  int CONNSTYLE_EMULATE  = 0x07; /* Emulated UPS. */
  int CONNSTYLE_CONTACTS = 0x08; /* Contacts. */
  int CONNSTYLE_NOCONNECT= 0x09; /* Don't connect. */
  int CONNSTYLE_HID      = 0x0A; /* HID Transport. */

  /**
   * Connection options.
   */
  int CONOPT_NOCHANGE        = 0x00; /* Use default/current options. */
  int CONOPT_DISABLEVERIFY   = 0x01; /* Don't verify capabilities. */
  int CONOPT_DTRRTS_HIGH     = 0x02; /* Assert DTR/RTS signals for serial devices. */
  int CONOPT_CHECKFERRUPS    = 0x04; /* Ferrups check. */
  int CONOPT_CHECK_APCMIB    = 0x08; /* APC MIB. */
  int CONOPT_CHECK_BESTMIB   = 0x10; /* BEST MIB. */
  int CONOPT_CHECK_ALTMIBS   = 0x20; /* Alternate SNMP MIBs. */
  int CONOPT_CHECK_HID       = 0x40; /* HID Class USB Device. */
  int CONOPT_CHECKMGESHUT    = 0x80; /* MGE SHUT driver. */
  /** All device type checks. */
  int CONOPT_CHECK_ALLTYPES  = (CONOPT_CHECKFERRUPS | CONOPT_CHECK_APCMIB | CONOPT_CHECK_BESTMIB | CONOPT_CHECK_ALTMIBS | CONOPT_CHECK_HID | CONOPT_CHECKMGESHUT);
  int CONOPT_CHECK_PWTYPES   = (CONOPT_CHECKFERRUPS | CONOPT_CHECK_BESTMIB | CONOPT_CHECK_ALTMIBS | CONOPT_CHECK_HID | CONOPT_CHECKMGESHUT);

  /**
   * XCP Device Types.
   */
  int XCPDEVTYPE_UNKNOWN  = 0x00;
  int XCPDEVTYPE_UPS      = 0x01;
  int XCPDEVTYPE_PDU      = 0x02;
  int XCPDEVTYPE_MAX      = 0x03; /* Maximum. */

  /**
   * Query flags.
   */
  int ISFLAG_FROMCACHE   = 0x00; /* From the cache. */
  int ISFLAG_FORCEREFRESH= 0x01; /* Force a refresh. */

  /**
   * IO Protocols.
   */
  int IOPROT_DEFAULT  =  0;
  int IOPROT_RAWIO    =  1; /* Raw io. */
  int IOPROT_FERRUPS  =  2; /* Ferrups. */
  int IOPROT_APC_SNMP =  3; /* APC SNMP. */
  int IOPROT_BEST_SNMP=  4; /* BEST SNMP. */
  int IOPROT_MGE_SHUT =  5; /* MGE SHUT. */
}
