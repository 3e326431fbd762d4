package brasanex.serial.xcp;

/** The XCP alarm codes; the alarm items give them as numbers. */
public interface XcpConstAlarm {
}
