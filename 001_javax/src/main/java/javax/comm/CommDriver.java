/* Stand-in for the javax.comm API: CommDriver, as CommPortIdentifier calls it. */
package javax.comm;

public interface CommDriver {
	void initialize();

	CommPort getCommPort(String portName, int portType);

	String getLastErrMsg();
}
