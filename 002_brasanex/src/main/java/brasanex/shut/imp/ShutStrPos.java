package brasanex.shut.imp;

/** A string request: how many bytes of the string it received. */
public interface ShutStrPos {
	int getPos();
}
