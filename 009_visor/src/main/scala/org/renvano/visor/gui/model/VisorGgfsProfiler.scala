/*
 * Shared constants and helpers for the GGFS profiler views: column indexes for the summary table
 * and the log table, the log entry type codes to parse, a lookup from mode name to GridGgfsMode,
 * and descending orderings for sorting columns. The helpers keep no state and do not call one
 * another. aggregateGgfsProfilerEntries merges several entries into one summary row, and
 * takeMaxRows cuts a list down to its first and last rows. resolveGgfsProfilerLogsDir finds where
 * the profiler logs lie for a local GGFS.
 */
package org.renvano.visor.gui.model

import java.io.File
import java.nio.file.Path

import org.renvano.grid.ggfs.GridGgfsMode._
import org.renvano.grid.ggfs.{GridGgfs, GridGgfsMode}
import org.renvano.grid.kernal.processors.ggfs.GridGgfsEx
import org.renvano.grid.util.GridUtils._
import org.renvano.grid.GridException
import org.renvano.visor.gui.model.inproc.VisorGgfsProfilerEntryImpl

/**
 * Constants and utility methods for Visor GGFS profiler.
 */
object VisorGgfsProfiler {
    /** Default block size. */
    final val UNIFORMITY_DFLT_BLOCK_SIZE = 4096

    /** Blocks count for uniformity. */
    final val UNIFORMITY_BLOCKS = 100

    /** Column index to path in profiler model. */
    final val MDL_COL_PATH = 0

    /** Column index to size in profiler model. */
    final val MDL_COL_SIZE = 1

    /** Column index to uniformity in profiler model. */
    final val MDL_COL_UNIFORMITY = 2

    /** Column index to number of read bytes in profiler model. */
    final val MDL_COL_BYTES_READ = 3

    /** Column index to read time in profiler model. */
    final val MDL_COL_READ_TIME = 4

    /** Column index to read speed in bytes/sec in profiler model. */
    final val MDL_COL_READ_SPEED = 5

    /** Column index to number of written bytes in profiler model. */
    final val MDL_COL_BYTES_WRITTEN = 6

    /** Column index to write time in profiler model. */
    final val MDL_COL_WRITE_TIME = 7

    /** Column index to write speed in bytes/sec in profiler model. */
    final val MDL_COL_WRITE_SPEED = 8

    /** Column index to timestamp in profiler log model. */
    final val LOG_COL_TIMESTAMP = 0

    /** Column index to entry type in profiler log model. */
    final val LOG_COL_ENTRY_TYPE = 2

    /** Column index to path in profiler log model. */
    final val LOG_COL_PATH = 3

    /** Column index to GGFS mode in profiler log model. */
    final val LOG_COL_GGFS_MODE = 4

    /** Column index to stream id in profiler log model. */
    final val LOG_COL_STREAM_ID = 5

    /** Column index to data len in profiler log model. */
    final val LOG_COL_DATA_LEN = 7

    /** Column index to append in profiler log model. */
    final val LOG_COL_APPEND = 8

    /** Column index to overwrite in profiler log model. */
    final val LOG_COL_OVERWRITE = 9

    /** Column index to position in profiler log model. */
    final val LOG_COL_POS = 12

    /** Column index to read length in profiler log model. */
    final val LOG_COL_READ_LEN = 13

    /** Column index to user time in profiler log model. */
    final val LOG_COL_USER_TIME = 16

    /** Column index to system time in profiler log model. */
    final val LOG_COL_SYSTEM_TIME = 17

    /** Column index to total bytes in profiler log model. */
    final val LOG_COL_TOTAL_BYTES = 18

    /** Log entries to be parsed. */
    final val LOG_TYPES = Seq(0, 1, 2, 7, 8)

    /** Map of GGFS mode names to GGFS modes. */
    final val GGFS_MODES = Map(
        PRIMARY.toString -> PRIMARY,
        PROXY.toString -> PROXY,
        DUAL_SYNC.toString -> DUAL_SYNC,
        DUAL_ASYNC.toString -> DUAL_ASYNC
    )

    /** String reversed ordering. */
    final val STRING_DESC_ORDERING = Ordering[String].reverse

    /** Double reversed ordering. */
    final val DOUBLE_DESC_ORDERING = Ordering[Double].reverse

    /** Long reversed ordering. */
    final val LONG_DESC_ORDERING = Ordering[Long].reverse

    /**
     * Resolves path of GGFS profiler log directory.
     *
     * @param ggfs Local GGFS instance to resolve profiler log directory for.
     * @return Path of GGFS profiler log directory.
     */
    def resolveGgfsProfilerLogsDir(ggfs: GridGgfs): Option[Path] = ggfs match {
        // Only the extended GGFS type exposes a client log directory; a null directory falls back
        // to the relative default before URL resolution.
        case ggfsEx: GridGgfsEx =>
            val logsDir = Option(ggfsEx.clientLogDirectory())

            val logsDirUrl = resolveRenvaNoUrl(logsDir.getOrElse("work/ggfs/log"))

            // A path that cannot be resolved yields None rather than an exception, so callers must
            // handle a missing directory.
            if (logsDirUrl ne null)
                Some(new File(logsDirUrl.getPath).toPath)
            else
                None

        case null => throw new GridException("Failed to get profiler log directory (GGFS instance not found)")

        // Any other GGFS implementation cannot supply a log directory and fails with an exception.
        case _ => throw new GridException("Failed to get profiler log directory")
    }

    /**
     * Aggregate sequence of entries into one with accumulation of some fields.
     *
     * @param lines Sequence of lines to aggregate.
     * @return Aggregated entry.
     */
    def aggregateGgfsProfilerEntries(lines: Iterable[VisorGgfsProfilerEntry]): VisorGgfsProfilerEntry = {
        // Callers must pass at least one entry; with assertions off, an empty input would fail at
        // lines.head instead.
        assert(lines.nonEmpty)

        if (lines.size == 1)
            // A single entry is returned as is, and no new entry is built.
            lines.head
        else {
            // The path comes from the first entry in the given order, so all entries are expected
            // to share one path.
            val path = lines.head.path

            // Use to keep last parameters from log.
            var timestamp = 0L
            var size = 0L
            var bytesRead = 0L
            var readTime = 0L
            var bytesWritten = 0L
            var writeTime = 0L

            var mode: Option[GridGgfsMode] = None

            val counters = new VisorGgfsProfilerUniformityCounters()

            // Sorting by timestamp makes the plain assignments keep the latest timestamp, size and
            // mode, while read and write figures are summed; entries at time 2 (size 80, 4 bytes
            // read) and time 5 (size 100, 10 bytes read) give timestamp 5, size 100 and bytesRead
            // 14.
            lines.toSeq.sortBy(_.timestamp).foreach(line => {
                timestamp = line.timestamp
                size = line.size

                mode = line.mode

                // For next parameters accumulate values.
                bytesRead += line.bytesRead
                readTime += line.readTime
                bytesWritten += line.bytesWritten
                writeTime += line.writeTime

                // Each entry's uniformity counters are folded into the fresh counters object
                // created above.
                counters.aggregate(line.counters)
            })

            new VisorGgfsProfilerEntryImpl(path, timestamp, mode, size, bytesRead, readTime,
                bytesWritten, writeTime, counters)
        }
    }

    /**
     * Simple truncating of list to maximum rows, keeping top and bottom entries.
     *
     * @param list List to take maximum rows.
     * @param maxRows Maximum returning rows.
     * @return Limited list.
     */
    def takeMaxRows(list: List[VisorGgfsProfilerEntry], maxRows: Int): List[VisorGgfsProfilerEntry] = {
        // At least two rows are required so that the top and bottom parts can each hold one.
        assert(maxRows > 1)

        // Decide how many top and bottom entries will be presented in result table.
        val limitRight = maxRows / 2
        // An odd limit gives the extra row to the top part; for maxRows 5 the top keeps 3 rows and
        // the bottom 2.
        val limitLeft = maxRows - limitRight

        // Take top and bottom elements.
        val (first, tail) = list.splitAt(limitLeft)
        // For a 10-entry list and maxRows 5, tail holds 7, so only its last 2 are kept; a list no
        // longer than maxRows comes back whole, since tail then never exceeds limitRight.
        val last = if (tail.size > limitRight) tail.drop(tail.size - limitRight) else tail

        // Join top and bottom elements.
        first ++ last
    }
}
