package com.pelravex.system.remote;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Provides access to asynchronous IOCTL interface to remote system.
 */
public interface AsyncIoctlChannel
{
    /**
     * Issues an asynchronous IOCTL to the remote system.
     *
     * <p>A buffer allocated by one of the {@link Struct#allocate} methods of the
     * {@link Struct} object should be given.</p>
     *
     * @param iocb IOCTL buffer.
     * @return Handle to the IOCTL.
     * @throws NullPointerException iocb is {@code null}.
     * @throws IOException IOCTL request failed or connection is lost.
     */
    AsyncIoctlTask asyncIoctl(ByteBuffer iocb) throws IOException;

    /**
     * Checks if an IOCTL has completed and returns its result.
     *
     * @param task Prior {@link #asyncIoctl} IOCTL task.
     * @return IOCTL output buffer.
     * @throws NullPointerException task is {@code null}.
     * @throws IllegalArgumentException task is incompatible with this IoctlChannel.
     * @throws IOException IOCTL request failed or connection is lost.
     * @throws IoctlException IOCTL was processed by the reporting system and an
     *                        error was reported.
     */
    ByteBuffer asyncComplete(AsyncIoctlTask task) throws IOException, IoctlException;

    /**
     * Returns whether this channel is available.
     */
    boolean isAccessible();
}
