/*
 * Base for serial commands: subclasses supply parameters, sending, reply state and buffer reset,
 * while this class gives each instance a start lock and a wait time. A clone gets a fresh start
 * lock, so threads waiting on one copy are not woken by another.
 */
package brasanex.serial.command;

import brasanex.serial.CommPort;

/**
 * 串口命令的抽象类，具体命令继承该类。
 */
public abstract class ComCommand implements Cloneable{
	public static final long COMM_DELAY = 800;//ms
	
	private Object startLock = new Object();

	/**
	 * 为命令设置参数。
	 * @param value
	 */
	public abstract void setParam(String value);
	
	/**
	 * 发送命令。
	 * @param comm 串口
	 */
	public abstract void sendCommand(CommPort comm);
	
	/**
	 * 命令是否完全接收完由UPS返回的数据。
	 * @return 完全接收到UPS返回的数据则true，否则false。
	 */
	public abstract boolean isReceived();
	
	/**
	 * 返回命令执行的结果。
	 * @return 命令成功执行则true，否则false。
	 */
	public abstract boolean getReply();
	
	/**
	 * 初始化缓冲区
	 */
	public abstract void initBuffer();

	public Object getStartLock() {
		return startLock;
	}

	@Override
	public Object clone() {
		try {
			ComCommand command = (ComCommand)super.clone();
			command.startLock = new Object();
			return command;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	/**
	 * 获取命令等待时间，默认由getWaitTime()实现，波特率大于4800时减半。
	 * @param baudrate 波特率
	 * @return
	 */
	public long getWaitTime(int baudrate){
		// Example: at 9600 baud the default 800 ms becomes 400 ms, while at 4800 or below it stays
		// 800 ms.
		if (baudrate > 4800) {
			return getWaitTime()/2;
		}
		return getWaitTime();
	}
	
	/**
	 * 获得命令等待时间
	 * @return
	 */
	protected long getWaitTime() {
		return COMM_DELAY;
	}
}
