package nexus.io.enhance.buffer;

import java.nio.ByteBuffer;

/**
 * <p>Provides the ByteBufferPool interface
 */
public interface ByteBufferPool
{
    /**
     * <p>Requests a ByteBuffer of the given size</p>
     *
     * @param size the size of buffer requested
     * @return the requested ByteBuffer
     */
    public ByteBuffer borrow(int size);

    /**
     * <p>Releases a ByteBuffer previously obtained with {@link #borrow(int)}.</p>
     *
     * @param buf the ByteBuffer to release
     */
    public void giveBack(ByteBuffer buf);

}
