package brasanex.serial;

/** An object kept as one line of a settings file. */
public interface Iofile {
	String getLine();

	boolean parse(String line);
}
