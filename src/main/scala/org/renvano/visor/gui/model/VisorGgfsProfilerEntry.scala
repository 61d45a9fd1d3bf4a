package org.renvano.visor.gui.model

import org.renvano.grid.ggfs.GridGgfsMode

/**
 * GGFS profiler log entry.
 */
trait VisorGgfsProfilerEntry extends Serializable {
    /**
     * @return Path to file.
     */
    def path: String

    /**
     * @return Timestamp in milliseconds.
     */
    def timestamp: Long

    /**
     * @return GGFS mode when operation was performed.
     */
    def mode: Option[GridGgfsMode]

    /**
     * @return Size of file.
     */
    def size: Long

    /**
     * @return Sum of bytes count that were read from streams, opened to read file.
     */
    def bytesRead: Long

    /**
     * @return Sum of time which was needed to read data from stream.
     *         This includes time which was needed to get the data
     *         from remote or local node + user read time.
     */
    def readTime: Long

    /**
     * @return Sum of time period between read operations, i.e. time which was spent by
     *         user code between read operations.
     */
    def userReadTime: Long

    /**
     * @return Sum of bytes that was written to stream.
     */
    def bytesWritten: Long

    /**
     * @return Sum of time which was spent to write data to stream.
     */
    def writeTime: Long

    /**
     * @return Sum of time period between write operations, i.e. time which was spent by
     *         user code between write operations.
     */
    def userWriteTime: Long

    /**
     * @return Sum of uniformity for each read operation.
     */
    def uniformity: Double

    /**
     * Uniformity distribution counters.
     */
    def counters: VisorGgfsProfilerUniformityCounters

    /**
     * @param bytes Bytes count.
     * @param time Time taken to process given amount of bytes.
     * @return Speed in bytes/microsecond.
     */
    private def speed(bytes: Long, time: Long): Long = {
        // A zero or negative time yields -1, so callers must read -1 as "no speed" and not as a
        // rate.
        if (time > 0) {
            // Scaling in Double works out to bytes * 1e9 / time without Long overflow. For
            // example, 1000 bytes in a time of 2000 gives 1e8 / 0.2 = 500000000, and toLong then
            // truncates.
            val bytesScaled = bytes * 100000.0
            val timeScaled = time / 10000.0

            (bytesScaled / timeScaled).toLong
        }
        else
            -1
    }

    /**
     * @return Read speed in bytes/microsecond.
     */
    def readSpeed: Long = {
        // This is -1 whenever readTime is not positive, and writeSpeed behaves the same way.
        speed(bytesRead, readTime)
    }

    /**
     * @return Write speed in bytes/microsecond.
     */
    def writeSpeed: Long = {
        speed(bytesWritten, writeTime)
    }
}
