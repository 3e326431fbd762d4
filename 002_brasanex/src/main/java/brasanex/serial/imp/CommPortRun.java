/*
 * Supports a port whose commands all go through one sending thread. In syncSendCommand the caller
 * first waits up to 800 ms on the command's start lock, until realSendCommand records the command
 * as current and notifies that lock. The caller then waits on the command object itself for its
 * reply time. Both plain sendCommand overloads do nothing here.
 */
package brasanex.serial.imp;

import cn.hutool.core.thread.ThreadUtil;

import brasanex.serial.CommMessage;
import brasanex.serial.command.ComCommand;

/**
 * 继承该类的串口适合有一个线程发送命令，所有该串口的命令都是通过该线程发送。
 */
public abstract class CommPortRun extends CommPortSerial implements RealSender{
	protected ComCommand curCommand;
	
	public CommPortRun(CommMessage commMes){
		super(commMes);
	}
	
	@Override
	public synchronized boolean isOpen() {
		return super.isOpen()?true:false;
	}
	
	@Override
	public synchronized boolean open() {
		if (isOpen()) {
			return true;
		}
		return super.open()?true:false;
	}
	
	/**
	 * 释放资源
	 */
	@Override
	public void close(){
		ThreadUtil.safeSleep(10);
		super.close();
	}
	
	@Override
	public void realSendCommand(ComCommand comCommand) {
		this.curCommand = comCommand;
		synchronized (comCommand.getStartLock()) {
			comCommand.getStartLock().notifyAll();
		}
		curCommand.sendCommand(this);
	}
	
	@Override
	public void sendCommand(ComCommand comCommand) {
		
	}
		
	@Override
	public void sendCommand(ComCommand comCommand, boolean isReCMD) {
		
	}
	
	@Override
	public void syncSendCommand(ComCommand comCommand) {
		synchronized (comCommand.getStartLock()) {
			try {
				comCommand.getStartLock().wait(ComCommand.COMM_DELAY);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// If interrupted while waiting for the start, the flag is restored and the reply
				// wait is skipped.
				return;
			} catch (Exception e) {
			}
		}
		
		try {
			synchronized (comCommand) {
				CommMessage commMes = getCommMes();
				// Comm type 4 uses getWaitTime(0), so its wait is never halved by baud rate.
				if (commMes.getCommtype() == 4) {
					comCommand.wait(comCommand.getWaitTime(0));
				}else{
					comCommand.wait(comCommand.getWaitTime(getCommMes().getBaudrate()));
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
		}
	}
}
