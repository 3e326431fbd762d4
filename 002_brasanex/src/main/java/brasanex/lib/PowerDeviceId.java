package brasanex.lib;

/** A driver that finds power devices by their USB vendor and product ids. */
public interface PowerDeviceId {
}
