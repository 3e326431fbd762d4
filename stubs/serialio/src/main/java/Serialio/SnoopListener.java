/* Stand-in for Serialio.SnoopListener: told when a SnoopInputStream sees its pattern. */
package Serialio;

public interface SnoopListener {
	void snoopEvent(byte[] snoopData);
}
