/*
 * Checked exception for the XCP layer, thrown for example by XCPData getters when the stored type
 * can't be converted.
 */
package brasanex.serial.xcp;

public class XCPException extends Exception {
	private static final long serialVersionUID = 1L;

	public XCPException() {
		super();
	}

	public XCPException(String message) {
		super(message);
	}
	public XCPException(Throwable cause) {
		super(cause);
	}
	public XCPException(String message, Throwable cause) {
		super(message, cause);
	}
}
