/* Stand-in for the javax.comm API: PortInUseException, naming the current owner when known. */
package javax.comm;

public class PortInUseException extends Exception {
	private static final long serialVersionUID = 1L;

	public String currentOwner;

	public PortInUseException(String message) {
		super(message);
	}

	public PortInUseException(String message, String currentOwner) {
		super(message);
		this.currentOwner = currentOwner;
	}
}
