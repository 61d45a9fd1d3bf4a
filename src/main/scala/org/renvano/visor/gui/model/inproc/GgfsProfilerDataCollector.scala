/*
 * Gathers GGFS profiler statistics on a grid node. call resolves the profiler logs directory for
 * the named GGFS, and parse reads every matching CSV log in it. parseFile turns each line into a
 * parsed record through parseLine, folds the records of each stream with aggregateParsedLines, and
 * merges the results per path with aggregateGgfsProfilerEntries. call then sorts the combined list
 * by the column chosen with sortCol and trims it with takeMaxRows. The injected grid must be set
 * before call runs, since it is used both to find the GGFS and to log file failures.
 */
package org.renvano.visor.gui.model.inproc

import java.nio.file._
import java.nio.charset.Charset

import org.renvano.grid.Grid
import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.lang.GridCallable
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.{VisorGgfsProfilerEntry, VisorGgfsProfilerUniformityCounters}

import scala.collection.JavaConversions._
import scala.collection._

/**
 * Collects all the data needed by GGFS profiler.
 */
@GridInternal
private class GgfsProfilerDataCollector(
    ggfsName: String,
    maxRows: Int,
    sortCol: Int
    ) extends GridCallable[List[VisorGgfsProfilerEntry]] {
    /** Injected grid instance. */
    @GridInstanceResource
    private val grid: Grid = null

    /**
     * Collects GGFS profiler records from the profiler logs directory.
     *
     * @return Collection of GGFS profiler records for each file.
     */
    @impl def call(): List[VisorGgfsProfilerEntry] = {
        import org.renvano.visor.gui.model.VisorGgfsProfiler._

        val ggfs = grid.ggfs(ggfsName)

        resolveGgfsProfilerLogsDir(ggfs) match {
            case Some(logsDir) =>
                val lines = parse(logsDir)

                // sortCol 0 to 8 selects path, size, uniformity, bytesRead, readTime, readSpeed,
                // bytesWritten, writeTime or writeSpeed; any other value matches no case and
                // throws a MatchError.
                val sortedLines = sortCol match {
                    case 0 => lines.sortBy(_.path)(STRING_DESC_ORDERING)
                    case 1 => lines.sortBy(_.size)(LONG_DESC_ORDERING)
                    case 2 => lines.sortBy(_.uniformity)(DOUBLE_DESC_ORDERING)
                    case 3 => lines.sortBy(_.bytesRead)(LONG_DESC_ORDERING)
                    case 4 => lines.sortBy(_.readTime)(LONG_DESC_ORDERING)
                    case 5 => lines.sortBy(_.readSpeed)(LONG_DESC_ORDERING)
                    case 6 => lines.sortBy(_.bytesWritten)(LONG_DESC_ORDERING)
                    case 7 => lines.sortBy(_.writeTime)(LONG_DESC_ORDERING)
                    case 8 => lines.sortBy(_.writeSpeed)(LONG_DESC_ORDERING)
                }

                takeMaxRows(sortedLines, maxRows)

            // When no logs directory can be resolved, the result is an empty list rather than an
            // error.
            case None => List.empty
        }
    }

    /**
     * Parses raw data from log file.
     *
     * @param s String to parse.
     * @return Log file entry.
     */
    private def parseLine(s: String): Option[GgfsProfilerParsedLine] = {
        import org.renvano.visor.gui.model.VisorGgfsProfiler._

        // String.split drops trailing empty fields, so a line ending in empty columns gives a
        // shorter array; the helpers below return their default for any index at or past its size
        // i.
        val ss = s.split(";")

        val i = ss.size

        def parseString(ix: Int, dflt: String = ""): String = {
            if (i <= ix) dflt
            else {
                val s = ss(ix)

                if (s.isEmpty) dflt else s
            }
        }

        def parseBoolean(ix: Int, dflt: Boolean = false): Boolean = {
            if (i <= ix) dflt
            else {
                val s = ss(ix)

                // Only the exact texts "0" and "1" are recognised; anything else, including an
                // empty field, yields the default.
                if ("0" == s) false else if ("1" == s) true else dflt
            }
        }

        def parseInt(ix: Int, dflt: Int = 0): Int = {
            if (i <= ix)
                dflt
            else {
                val s = ss(ix)

                // Non-numeric text throws NumberFormatException; for the fields read inside the
                // try below, that drops the line.
                if (s.isEmpty) dflt else s.toInt
            }
        }

        def parseLong(ix: Int, dflt: Long = 0L): Long = {
            if (i <= ix)
                dflt
            else {
                val s = ss(ix)

                if (s.isEmpty) dflt else s.toLong
            }
        }

        // Field 5 is read outside the try, so non-numeric text here escapes parseLine and makes
        // parse skip the whole file. A missing or empty field gives -1, which rejects the line.
        val streamId = parseLong(5, -1)

        if (streamId >= 0) {
            val entryType = parseInt(2)

            // Skip unknown entry types.
            if (!LOG_TYPES.contains(entryType))
                return None

            try
                Some(new GgfsProfilerParsedLine(
                    timestamp = parseLong(0),
                    entryType = entryType,
                    path = parseString(3),
                    mode = GGFS_MODES.get(parseString(4)),
                    streamId = streamId,
                    dataLen = parseLong(7),
                    overwrite = parseBoolean(8),
                    createNew = parseBoolean(9),
                    pos = parseLong(12),
                    read = parseInt(13),
                    userTime = parseLong(16),
                    systemTime = parseLong(17),
                    totalBytes = parseInt(18)
                ))
            catch {
                case e: NumberFormatException => None
            }
        }
        else
            None
    }

    /**
     * Aggregate parsed lines by streams with same streamId.
     *
     * @param lines Collection of log file entry.
     * @return GGFS profiler record for single stream.
     */
    private def aggregateParsedLines(lines: mutable.ArrayBuffer[GgfsProfilerParsedLine]):
        Option[VisorGgfsProfilerEntry] = {
        var path = ""
        var timestamp = 0L
        var size = 0L
        var bytesRead = 0L
        var readTime = 0L
        var bytesWritten = 0L
        var writeTime = 0L
        var mode: Option[GridGgfsMode] = None
        val counters = new VisorGgfsProfilerUniformityCounters()

        // Records are replayed in timestamp order, so later ones win: the last non-empty path and
        // the last mode are kept, and timestamp ends as the latest one. For example, type 0 with
        // dataLen 100 sets size to 100, a type 8 with totalBytes 50 raises size to 150 and
        // bytesWritten by 50, and a type 1 with overwrite resets size to 0.
        lines.sortBy(_.timestamp).foreach(line => {
            if (line.path.nonEmpty)
                path = line.path

            timestamp = line.timestamp

            line.mode.foreach(m => mode = line.mode)

            // Only types 0, 1, 2, 7 and 8 have cases, so any other type admitted by LOG_TYPES in
            // parseLine would throw a MatchError here.
            line.entryType match {
                case 0 =>
                    size = line.dataLen
                    counters.invalidate(size)

                case 1 =>
                    if (line.overwrite) {
                        size = 0
                        counters.invalidate(size)
                    }

                case 2 =>
                    counters.increment(line.pos, line.read)

                case 7 =>
                    bytesRead += line.totalBytes
                    readTime += line.systemTime
                    counters.increment(line.pos, line.totalBytes)

                case 8 =>
                    size += line.totalBytes
                    bytesWritten += line.totalBytes
                    writeTime += line.systemTime
                    counters.invalidate(size)
            }
        })

        // A stream whose records never carried a path yields no entry.
        if (path.nonEmpty)
            Some(new VisorGgfsProfilerEntryImpl(path, timestamp, mode, size, bytesRead, readTime, bytesWritten,
                writeTime, counters))
        else
            None
    }

    /**
     * Parses single file.
     *
     * @param p path to log file.
     * @return Collection of GGFS profiler records.
     */
    private def parseFile(p: Path): Iterable[VisorGgfsProfilerEntry] = {
        import org.renvano.visor.gui.model.VisorGgfsProfiler._

        val parsedLines = new mutable.ArrayBuffer[GgfsProfilerParsedLine](512)

        // The reader is closed in the finally block even when reading or aggregation fails.
        val br = Files.newBufferedReader(p, Charset.forName("UTF-8"))

        try {
            // The first line is a header; for an empty file the next read returns null and no
            // records are parsed.
            br.readLine() // Skip headers line.

            var line = br.readLine()

            while (line != null) {
                parseLine(line).foreach(ln => parsedLines += ln)

                line = br.readLine()
            }

            // Records are aggregated first per stream and then per path, so several streams on one
            // path in a log become one entry; each file is aggregated separately, so a path logged
            // in two files gives two entries.
            parsedLines
                .groupBy(_.streamId)
                .values.map(aggregateParsedLines).flatten
                .groupBy(_.path)
                .values.map(aggregateGgfsProfilerEntries)
        }
        finally {
            br.close()
        }
    }

    /**
     * Parses log files in specified folder.
     *
     * @param logDir Folder with logs.
     * @return Collection of GGFS profiler records.
     */
    private def parse(logDir: Path): List[VisorGgfsProfilerEntry] = {
        // The glob is matched against the bare file name, and ggfsName is inserted into it as is.
        val matcher = FileSystems.getDefault.getPathMatcher("glob:ggfs-log-" + ggfsName + "-*.csv")

        val dirStream = Files.newDirectoryStream(logDir)

        try {
            val parsedFiles = new mutable.ArrayBuffer[Iterable[VisorGgfsProfilerEntry]](512)

            dirStream.iterator().filter(p => matcher.matches(p.getFileName)).foreach(p => {
                try {
                    val aggrEntries = parseFile(p)

                    parsedFiles += aggrEntries
                }
                catch {
                    // A file deleted between listing and reading is skipped silently. Any other
                    // failure is logged and only that file is skipped, while the rest are still
                    // parsed.
                    case ignored: NoSuchFileException => // Ignore files that no longer exist.
                    case e: Exception => grid.log.warning("Failed to parse GGFS profiler log file: " + p, e)
                }
            })

            parsedFiles.flatten.toList
        }
        finally {
            // The directory stream is closed even if iteration or parsing throws.
            dirStream.close()
        }
    }
}
