/*
 * Holds column indexes and lookup tables for reading GGFS profiler log lines, plus two helpers:
 * one finds the profiler log folder for a GGFS instance, and one merges several profiler entries
 * for a single path into one. The merge sorts entries by timestamp. It sums the read and write
 * figures, takes timestamp, size and mode from the latest entry, and folds every entry's
 * uniformity counters into a fresh counters object.
 */
package org.renvano.visor.gui.model.data

import java.io.File
import java.nio.file.Path

import org.renvano.grid.GridException
import org.renvano.grid.ggfs.{GridGgfs, GridGgfsMode}
import org.renvano.grid.kernal.processors.ggfs.GridGgfsEx
import org.renvano.grid.util.{GridUtils => U}
import org.renvano.visor.gui.model.impl.data.VisorGgfsProfilerEntryImpl

object VisorGgfsProfiler {
    /** File block size counters are based on. */
    final val UNIFORMITY_DFLT_BLOCK_SIZE = 4096

    /** Number of blocks in file uniformity map. */
    final val UNIFORMITY_BLOCKS = 100

    // Log entry columns.
    final val LOG_COL_TIMESTAMP = 0
    final val LOG_COL_THREAD_ID = 1
    final val LOG_COL_ENTRY_TYPE = 3
    final val LOG_COL_PATH = 4
    final val LOG_COL_GGFS_MODE = 5
    final val LOG_COL_STREAM_ID = 6
    final val LOG_COL_DATA_LEN = 8
    final val LOG_COL_APPEND = 9
    final val LOG_COL_OVERWRITE = 10
    final val LOG_COL_POS = 13
    final val LOG_COL_READ_LEN = 14
    final val LOG_COL_USER_TIME = 17
    final val LOG_COL_SYSTEM_TIME = 18
    final val LOG_COL_TOTAL_BYTES = 19

    final val LOG_TYPES = Seq(0, 1, 2, 7, 8)

    /**
     * Keyed by each mode's toString, so a mode name read from a log column maps back to its enum
     * value; any other text has no key here.
     */
    final val GGFS_MODES: Map[String, GridGgfsMode] = Map(
        GridGgfsMode.PRIMARY.toString -> GridGgfsMode.PRIMARY,
        GridGgfsMode.PROXY.toString -> GridGgfsMode.PROXY,
        GridGgfsMode.DUAL_SYNC.toString -> GridGgfsMode.DUAL_SYNC,
        GridGgfsMode.DUAL_ASYNC.toString -> GridGgfsMode.DUAL_ASYNC
    )

    /**
     * Tries to resolve GGFS profiler logs folder.
     *
     * @param ggfs GGFS instance to resolve GGFS profiler logs folder for.
     * @return GGFS profiler logs folder.
     * @throws GridException In case when the folder could not be resolved.
     */
    @throws(classOf[GridException])
    def resolveGgfsProfilerLogsDir(ggfs: GridGgfs): Option[Path] = {
        ggfs match {
            case ggfsEx: GridGgfsEx =>
                // Option turns a null client log directory into the "work/ggfs/log" fallback
                // below.
                val logsDir = Option(ggfsEx.clientLogDirectory)

                val logsDirUrl = U.resolveRenvaNoUrl(logsDir.getOrElse("work/ggfs/log"))

                // A null URL means the path could not be resolved, which yields None instead of an
                // exception.
                if (logsDirUrl == null)
                    return None

                Some(new File(logsDirUrl.getPath).toPath)

            // A typed pattern never matches null, so a null instance reaches this case, while
            // non-null instances of other types fall to the last case.
            case null =>
                throw new GridException("Failed to get profiler log folder (GGFS instance not found)")

            case _ =>
                throw new GridException("Failed to get profiler log folder")
        }
    }

    /** Merges entries into one, summing read and write figures and keeping the latest timestamp, size and mode. */
    def aggregateGgfsProfilerEntries(lines: Iterable[VisorGgfsProfilerEntry]): VisorGgfsProfilerEntry = {
        // Callers must pass at least one entry, since head is read below.
        assert(lines.nonEmpty)

        // A single entry is returned as it is, without building a new counters object.
        if (lines.size == 1)
            lines.head
        else {
            // The path comes from the first entry only, so all entries are expected to share one
            // path.
            val path = lines.head.path

            var timestamp = 0L

            var size = 0L

            var bytesRead = 0L
            var readTime = 0L
            var userReadTime = 0L

            var bytesWritten = 0L
            var writeTime = 0L
            var userWriteTime = 0L

            var mode: Option[GridGgfsMode] = None

            val counters = new VisorGgfsProfilerUniformityCounters()

            // Sorting ascending makes the last assignment win: entries (timestamp 3, size 20) and
            // (timestamp 5, size 10) give timestamp 5 and size 10, while the sums do not depend on
            // order.
            lines.toSeq.sortBy(_.timestamp).foreach(line => {
                timestamp = line.timestamp

                size = line.size

                mode = line.mode

                bytesRead += line.bytesRead
                readTime += line.readTime
                userReadTime += line.userReadTime

                bytesWritten += line.bytesWritten
                writeTime += line.writeTime
                userWriteTime += line.userWriteTime

                counters.aggregate(line.counters)
            })

            new VisorGgfsProfilerEntryImpl(path, timestamp, mode, size, bytesRead, readTime, userReadTime,
                bytesWritten, writeTime, userWriteTime, counters)
        }
    }
}
