/*
 * Public mutable counters for one buffer size: allocations, reuse hits and cleanups.
 */
package nexus.io.enhance.buffer;

public class BufferMemoryStat {
	public long statNewAlloc;	// 发生新的内存分配的次数
	public long statCleanCount;	// 清理使用频次极低的内存链的次数
	public long statReuseHit;	// 命中，复用已经分配过的内存的次数
	public int bufferSize;	// 内存链内每个内存条的基本大小
}
