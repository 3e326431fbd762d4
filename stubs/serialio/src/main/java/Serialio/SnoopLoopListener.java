/* Stand-in for Serialio.SnoopLoopListener: receives every chunk that a SnoopLoop reads. */
package Serialio;

public interface SnoopLoopListener {
	void snoopLoopEvent(byte[] streamData, int cnt);
}
