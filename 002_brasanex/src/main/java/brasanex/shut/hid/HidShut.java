/*
 * Base for USB commands: subclasses set received and reply after a transfer, while the parameter
 * and buffer hooks do nothing.
 */
package brasanex.shut.hid;

import brasanex.serial.command.ComCommand;

public abstract class HidShut extends ComCommand {
	protected boolean received;
	protected boolean reply;

	public HidShut() {
		super();
	}

	public boolean isReceived() {
		return received;
	}


	public boolean getReply() {
		return reply;
	}

	public void setParam(String param) {
	}

	public void initBuffer() {
	}
}
