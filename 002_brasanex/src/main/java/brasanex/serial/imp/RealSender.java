package brasanex.serial.imp;

import brasanex.serial.command.ComCommand;

/** A port whose own thread sends each command. */
public interface RealSender {
	void realSendCommand(ComCommand comCommand);
}
