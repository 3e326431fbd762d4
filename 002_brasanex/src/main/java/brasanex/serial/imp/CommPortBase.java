/*
 * Holds the connection settings shared by port implementations and leaves sending to subclasses;
 * cancelling a search does nothing, and a search is never reported as running.
 */
package brasanex.serial.imp;

import java.io.Serializable;

import brasanex.serial.CommMessage;
import brasanex.serial.CommPort;
import brasanex.serial.command.ComCommand;

public abstract class CommPortBase implements CommPort, Serializable{
	protected CommMessage commMes;
	
	public CommPortBase(CommMessage commMes){
		this.commMes = commMes;
	}
	
	public abstract void sendCommand(ComCommand comCommand, boolean isReCMD);

	@Override
	public CommMessage getCommMes() {
		return commMes;
	}
	
	@Override
	public void cancelSearch() {
	}

	@Override
	public boolean isSearching() {
		return false;
	}
}
