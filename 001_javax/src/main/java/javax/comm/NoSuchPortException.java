/* Stand-in for the javax.comm API: NoSuchPortException. */
package javax.comm;

public class NoSuchPortException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoSuchPortException(String message) {
		super(message);
	}
}
