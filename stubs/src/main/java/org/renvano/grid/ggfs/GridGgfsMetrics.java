/*
 * Stand-in for the grid kernel's GGFS metrics, as Visor reads them.
 */
package org.renvano.grid.ggfs;

/**
 * GGFS metrics.
 */
public interface GridGgfsMetrics {
    public long maxSpaceSize();

    public long localSpaceSize();

    public int directoriesCount();

    public int filesCount();

    public int filesOpenedForRead();

    public int filesOpenedForWrite();

    public long blocksReadTotal();

    public long blocksReadRemote();

    public long blocksWrittenTotal();

    public long blocksWrittenRemote();

    public long bytesRead();

    public long bytesReadTime();

    public long bytesWritten();

    public long bytesWriteTime();
}
