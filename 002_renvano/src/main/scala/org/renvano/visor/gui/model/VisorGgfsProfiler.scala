package org.renvano.visor.gui.model

import org.renvano.grid._
import org.renvano.grid.ggfs.{GridGgfsMode, GridGgfs}
import org.renvano.grid.kernal.processors.ggfs.GridGgfsEx
import org.renvano.grid.util.GridUtils._
import java.io.File

import org.renvano.visor.gui.model.inproc.VisorGgfsProfilerEntryImpl

object VisorGgfsProfiler {
    /** Default block size. */
    final val UNIFORMITY_DFLT_BLOCK_SIZE = 4096

    /** Number of blocks that needs to be analyzed. */
    final val UNIFORMITY_BLOCKS = 100

    /** Index of column `timestamp` */
    final val LOG_COL_TIMESTAMP = 0

    /** Index of column `entry type` */
    final val LOG_COL_ENTRY_TYPE = 2

    /** Index of column `path` */
    final val LOG_COL_PATH = 3

    /** Index of column `GGFS mode` */
    final val LOG_COL_GGFS_MODE = 4

    /** Index of column `stream id` */
    final val LOG_COL_STREAM_ID = 5

    /** Index of column `data length` */
    final val LOG_COL_DATA_LEN = 7

    /** Index of column `append` flag`.  */
    final val LOG_COL_APPEND = 8

    /** Index of column `overwrite` flag`.  */
    final val LOG_COL_OVERWRITE = 9

    /** Index of column `read/write position` */
    final val LOG_COL_POS = 12

    /** Index of column `bytes read/write attempted to read/write` */
    final val LOG_COL_READ_LEN = 13

    /** Index of column `user read/write time` */
    final val LOG_COL_USER_TIME = 16

    /** Index of column `system read/write time`. System time it takes for RenvaNo to
      * execute read/write/open/create operations. */
    final val LOG_COL_SYSTEM_TIME = 17

    /** Index of column `Total number of bytes available for read/written`  */
    final val LOG_COL_TOTAL_BYTES = 18

    /** Supported log types.  */
    final val LOG_TYPES = Seq(0, 1, 2, 7, 8)

    /** Supported GGFS modes.  */
    final val GGFS_MODES = Map(
        GridGgfsMode.PRIMARY.toString -> GridGgfsMode.PRIMARY,
        GridGgfsMode.PROXY.toString -> GridGgfsMode.PROXY,
        GridGgfsMode.DUAL_SYNC.toString -> GridGgfsMode.DUAL_SYNC,
        GridGgfsMode.DUAL_ASYNC.toString -> GridGgfsMode.DUAL_ASYNC
    )

    /**
      * Aggregate GGFS profiler entries.
      *
      * @param lines GGFS profiler entries.
      * @return aggregated GGFS profiler entry.
      */
    def aggregateGgfsProfilerEntries(lines: Iterable[VisorGgfsProfilerEntry]): VisorGgfsProfilerEntry = {
        // Callers must pass at least one entry; with assertions disabled, empty input still fails
        // at lines.head with an exception.
        assert(lines.nonEmpty)

        // A single entry is returned as the same instance, not merged into fresh counters.
        if (lines.size == 1)
            lines.head
        else {
            // The path is taken from the first entry in input order, before sorting.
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

            // Sorting by timestamp leaves timestamp, size and mode holding the latest entry's
            // values, while the byte and time fields are summed. The sort is stable, so among
            // equal timestamps the entry later in the input wins.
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

                // The counters of every entry are merged into one new counters object, so no input
                // entry is used as the accumulator.
                counters.aggregate(line.counters)
            })

            new VisorGgfsProfilerEntryImpl(
                path,
                timestamp,
                mode,
                size,
                bytesRead,
                readTime,
                userReadTime,
                bytesWritten,
                writeTime,
                userWriteTime,
                counters
            )
        }
    }

    /**
      * Resolve profiler logs dir for GGFS.
      *
      * @param ggfs Ggfs instance.
      * @return Path resolved path to profiler logs.
      */
    def resolveGgfsProfilerLogsDir(ggfs: GridGgfs) = {
        ggfs match {
            // Only GridGgfsEx exposes the client log directory. A null ggfs never matches a type
            // pattern, so it falls to the default case and gets its own message.
            case ggfsEx: GridGgfsEx ⇒
                val logsDir = Option(ggfsEx.clientLogDirectory)
                // A null client log directory falls back to the relative default "work/ggfs/log".
                val logsDirFile = resolveRenvaNoUrl(logsDir.getOrElse("work/ggfs/log"))

                // A path that cannot be resolved yields None instead of an exception.
                if (logsDirFile == null)
                    None
                else
                    Some(new File(logsDirFile.getPath).toPath)

            case _ ⇒
                throw new GridException(
                    if (ggfs == null)
                        "Failed to get profiler log directory (GGFS instance not found): null"
                    else
                        "Failed to get profiler log directory"
                )
        }
    }
}
