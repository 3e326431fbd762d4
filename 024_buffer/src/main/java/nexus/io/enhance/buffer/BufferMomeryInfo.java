/*
 * Snapshot of off-heap memory use plus per-size statistics for request and response buffer chains.
 */
package nexus.io.enhance.buffer;

public class BufferMomeryInfo {
	public long directMemoryUsed;	// 已经使用掉的堆外内存
	public long totalCapacity; // 总堆外内存
	public long directCount;	// 使用中的堆外内存条数
	public BufferMemoryStat[] requestBufferMemoryStat;
	public BufferMemoryStat[] responseBufferMemoryStat;
	public BufferMemoryStat responseMemoryStat;
}
