/*
 * Builds one profiler entry per path from a node's GGFS profiler log files. run resolves the logs
 * folder and parse walks the matching CSV files. parseFile reads each file and keeps the lines
 * that parseLine accepts. It groups them by stream ID, and aggregateParsedLines folds each stream
 * into an entry. Entries that share a path are then merged by aggregateGgfsProfilerEntries. A file
 * that fails to parse is skipped, so the result holds only the files that parsed.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.nio.charset.Charset
import java.nio.file.{FileSystems, Files, NoSuchFileException, Path}

import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.{VisorGgfsProfilerEntry, VisorGgfsProfilerUniformityCounters}
import org.renvano.visor.gui.model.data.VisorGgfsProfiler._
import org.renvano.visor.gui.model.impl.data.VisorGgfsProfilerEntryImpl

import scala.collection.JavaConversions._
import scala.collection.mutable

/**
 * Reads the GGFS profiler logs of a node: one entry per path, its reads and writes summed over the
 * streams that the logs record.
 */
@GridInternal
class VisorGgfsProfilerTask extends VisorOneNodeTask[VisorGgfsProfilerArg, List[VisorGgfsProfilerEntry]] {
    @impl override def run(g: GridEx, arg: VisorGgfsProfilerArg): List[VisorGgfsProfilerEntry] =
        resolveGgfsProfilerLogsDir(g.ggfs(arg.ggfsName)) match {
            case Some(logsDir) => parse(g, logsDir, arg.ggfsName)

            case None => List.empty
        }

    /**
     * @param s Log line.
     * @return Parsed line, `None` for a header or a line of another entry type.
     */
    private def parseLine(s: String): Option[VisorGgfsProfilerParsedLine] = {
        val ss = s.split(";")

        // Columns past the end of the split read as empty. Example: "a;b" has no index 5, so
        // str(5) is "".
        def str(ix: Int) = if (ss.length <= ix) "" else ss(ix)

        // An empty column gives the default. Non-numeric text throws NumberFormatException, which
        // the catch below turns into a dropped line.
        def long(ix: Int, dflt: Long = 0L) = if (str(ix).isEmpty) dflt else str(ix).toLong

        // A flag is true only for exactly "1".
        def bool(ix: Int) = str(ix) == "1"

        try {
            val streamId = long(LOG_COL_STREAM_ID, -1)
            val entryType = long(LOG_COL_ENTRY_TYPE, -1).toInt

            // Lines with an empty stream ID get -1 and are dropped, as are entry types outside
            // LOG_TYPES.
            if (streamId >= 0 && LOG_TYPES.contains(entryType))
                Some(VisorGgfsProfilerParsedLine(
                    ts = long(LOG_COL_TIMESTAMP),
                    entryType = entryType,
                    path = str(LOG_COL_PATH),
                    mode = GGFS_MODES.get(str(LOG_COL_GGFS_MODE)),
                    streamId = streamId,
                    dataLen = long(LOG_COL_DATA_LEN),
                    append = bool(LOG_COL_APPEND),
                    overwrite = bool(LOG_COL_OVERWRITE),
                    pos = long(LOG_COL_POS),
                    readLen = long(LOG_COL_READ_LEN).toInt,
                    userTime = long(LOG_COL_USER_TIME),
                    sysTime = long(LOG_COL_SYSTEM_TIME),
                    totalBytes = long(LOG_COL_TOTAL_BYTES)
                ))
            else
                None
        }
        catch {
            // A malformed line, such as a text header, loses only itself.
            case e: NumberFormatException => None
        }
    }

    /**
     * @param lines Lines of one stream.
     * @return Entry of the stream's path, `None` when no line names the path.
     */
    private def aggregateParsedLines(lines: Seq[VisorGgfsProfilerParsedLine]): Option[VisorGgfsProfilerEntry] = {
        var path = ""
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

        // Sorting by timestamp replays the stream in order, so size changes and counter restarts
        // follow the log. The last path, mode and timestamp seen win.
        lines.sortBy(_.ts).foreach(line => {
            if (line.path.nonEmpty)
                path = line.path

            timestamp = line.ts

            if (line.mode.isDefined)
                mode = line.mode

            line.entryType match {
                // Opened for read.
                case 0 =>
                    // Opening for read takes the file size from the data length, which restarts
                    // the counters when it differs.
                    size = line.dataLen

                    counters.invalidate(size)

                // Opened for write.
                case 1 =>
                    // An overwrite starts the size at 0, while an append keeps the current size.
                    if (line.overwrite) {
                        size = 0

                        counters.invalidate(size)
                    }

                // Random read.
                case 2 => counters.increment(line.pos, line.readLen)

                // Read stream closed.
                case 7 =>
                    bytesRead += line.totalBytes
                    readTime += line.sysTime
                    userReadTime += line.userTime

                    // The stream's total bytes count toward uniformity from the line's position.
                    counters.increment(line.pos, line.totalBytes)

                // Write stream closed.
                case 8 =>
                    // A write close grows the size, and the counters restart for the new size.
                    // Example: an overwrite open and then a close with 1000 total bytes leaves
                    // size 1000.
                    size += line.totalBytes
                    bytesWritten += line.totalBytes
                    writeTime += line.sysTime
                    userWriteTime += line.userTime

                    counters.invalidate(size)
            }
        })

        // A stream whose lines never named a path is dropped.
        if (path.nonEmpty)
            Some(new VisorGgfsProfilerEntryImpl(path, timestamp, mode, size, bytesRead, readTime, userReadTime,
                bytesWritten, writeTime, userWriteTime, counters))
        else
            None
    }

    /**
     * @param p Log file.
     * @return Entries of the file, one per path.
     */
    private def parseFile(p: Path): Iterable[VisorGgfsProfilerEntry] = {
        val parsed = new mutable.ArrayBuffer[VisorGgfsProfilerParsedLine](512)

        val br = Files.newBufferedReader(p, Charset.forName("UTF-8"))

        try {
            var line = br.readLine()

            while (line != null) {
                parseLine(line).foreach(parsed += _)

                line = br.readLine()
            }
        }
        finally
            br.close()

        // Grouping runs by stream, then by path. Example: two read streams and one write stream on
        // /a give three stream entries, merged into one /a entry.
        parsed.groupBy(_.streamId).values.flatMap(aggregateParsedLines).groupBy(_.path).values.
            map(aggregateGgfsProfilerEntries)
    }

    /**
     * @param g Grid.
     * @param logsDir Profiler logs folder.
     * @param ggfsName GGFS name.
     * @return Entries of all log files of the GGFS.
     */
    private def parse(g: GridEx, logsDir: Path, ggfsName: String): List[VisorGgfsProfilerEntry] = {
        val matcher = FileSystems.getDefault.getPathMatcher("glob:ggfs-log-" + ggfsName + "-*.csv")

        val dirStream = Files.newDirectoryStream(logsDir)

        try {
            // The iterator is lazy, and toList forces it before the finally closes the directory
            // stream.
            dirStream.iterator().filter(p => matcher.matches(p.getFileName)).flatMap(p =>
                try
                    parseFile(p)
                catch {
                    // A file removed between listing and reading, for example by the clear job, is
                    // skipped without a warning.
                    case ignored: NoSuchFileException => Iterable.empty // Removed meanwhile.

                    // Any other failure is logged with the file, and that file contributes no
                    // entries.
                    case e: Exception =>
                        g.log.warning("Failed to parse GGFS profiler log file: " + p, e)

                        Iterable.empty
                }
            ).toList
        }
        finally
            dirStream.close()
    }
}
