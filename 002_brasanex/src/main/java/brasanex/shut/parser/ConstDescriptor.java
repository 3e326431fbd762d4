package brasanex.shut.parser;

/** Constants of the USB/HID descriptors; the requests give them as numbers. */
public interface ConstDescriptor {
}
