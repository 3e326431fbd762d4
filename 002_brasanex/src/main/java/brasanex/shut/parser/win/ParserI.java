package brasanex.shut.parser.win;

/** A fixed-size structure that WinParser reads item by item (little-endian). */
public interface ParserI {
	int getSize();

	int[] getItemSizes();

	void setValue(int index, int value);
}
