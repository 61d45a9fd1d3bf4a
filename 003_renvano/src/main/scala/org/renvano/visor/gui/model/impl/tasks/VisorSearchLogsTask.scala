/*
 * Searches log files on each chosen node for a text fragment and returns the matching lines with
 * the lines around them. Each node's job resolves the folder, walks its non-hidden files newest
 * first and scans each text file backwards through searchTailLines. It passes on the part of the
 * limit still unused, so one node returns at most limit results. searchTailLines keeps the lines
 * just read, which follow the current line in the file, and it fills the preceding lines into
 * matches already found as further reads reach them. reduce gathers each node's result sequence
 * into one collection.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.{Grid, GridJobResult, GridJobAdapter}
import org.renvano.grid.kernal.GridInternalException
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.{GridUtils => U}
import org.renvano.grid.util.scala.impl
import org.apache.commons.io.input.ReversedLinesFileReader
import java.io._
import org.renvano.grid.typedef.T3
import java.nio.charset.Charset
import org.renvano.visor.gui.model.impl.VisorFileReaderUtils
import org.renvano.visor.gui.model.impl.data.VisorLogSearchResultImpl
import scala.collection.mutable
import scala.collection.JavaConversions._
import util.control.Breaks._
import org.renvano.visor.utils._
import java.util.UUID
import org.renvano.visor.gui.model.data.VisorLogSearchResult

/**
 * Searches for a substring within the files in provided logs folder. Up to `limit` first file occurrences
 * are returned.
 */
@GridInternal
class VisorSearchLogsTask extends VisorMultiNodeTask[VisorSearchLogsArg, java.util.Collection[Seq[VisorLogSearchResult]]] {
    /** Number of lines before and after the actual result line. */
    private final val HALF = VisorLogSearchResult.LINE_CNT / 2

    /**
     * Runs once per node id. The same argument is shared by all nodes, and each node resolves the
     * folder on its own file system.
     */
    @impl def job(nid: UUID, arg: VisorSearchLogsArg): GridJobAdapter = new GridJobAdapter {
        // Injected by the grid before execute runs. The job uses it for the local node id and for
        // logging.
        @GridInstanceResource
        private val g: Grid = null

        override def execute(): Seq[VisorLogSearchResult] = {
            val url = U.resolveRenvaNoUrl(arg.folder)

            if (url == null)
                throw new GridInternalException(new FileNotFoundException("Log folder not found: " + arg.folder))

            val uuid = g.localNode.id

            val buf = mutable.ArrayBuffer.empty[VisorLogSearchResult]

            val fld = new File(url.toURI)

            // Start of the relative part of each file path. The folder's own path plus its
            // separator is cut off, or the parent folder's if the URL points at a file.
            val pathIdx = (if (fld.isDirectory) fld else fld.getParentFile).getAbsolutePath.length + 1

            // Sort files by last modified, newest first.
            val matchingFiles = VisorFileReaderUtils.fileTree(fld, depth = 4, Some(new FileFilter {
                @impl def accept(f: File) = !f.isHidden
            })).filter(_.isFile).sortBy(_.lastModified()).reverse

            var cnt = 0

            breakable {
                // Files that fail the non-strict text check are skipped without reading. A file
                // found after the limit is met is never opened, because the loop breaks.
                matchingFiles foreach (f => if (VisorFileReaderUtils.isTextFile(f, strict = false)) {
                    // Detect encoding.
                    val enc = U.detectEncoding(f, null)

                    // Special processing for unknown encoding - use one
                    // that is configured by default in the OS.
                    val encoding = if (enc == null) Charset.defaultCharset.toString else enc

                    try {
                        // The limit minus cnt is passed so that the total over all files can't
                        // exceed limit. With a limit of 10 and 7 hits already, this file may add
                        // 3.
                        val fileRes = searchTailLines(f, encoding, arg.searchStr, arg.limit - cnt)

                        cnt += fileRes.size

                        fileRes.foreach(r => buf.append(
                            new VisorLogSearchResultImpl(
                                uuid,
                                f.getAbsolutePath.substring(pathIdx),
                                f.length(),
                                f.lastModified(),
                                r.get1(),
                                r.get2(),
                                r.get3(),
                                encoding
                            )
                        ))
                    }
                    catch {
                        // A file whose detected encoding the reader rejects is logged and skipped,
                        // and the search goes on with the next file.
                        case e: UnsupportedEncodingException =>
                            g.log().warning("Log search does not support encoding " +
                                "[" + enc + "] which was detected for file " + f.getPath)
                    }

                    // Stop searching once the limit is reached.
                    if (cnt >= arg.limit)
                        break()
                })
            }

            if (matchingFiles.length == 0) Seq.empty else buf.toSeq
        }
    }

    /**
     * Each job's sequence of results becomes one element of the returned collection, with no
     * merging or sorting across nodes.
     */
    @impl def reduce(results: java.util.List[GridJobResult]): java.util.Collection[Seq[VisorLogSearchResult]] = {
        results.map(_.getData[Seq[VisorLogSearchResult]])
    }

    private def searchTailLines(file: File, encoding: String, searchStr: String, limit: Int)
        : Seq[T3[Array[String], Int, Int]] = {
        val buf = mutable.ListBuffer.empty[T3[Array[String], Int, Int]]

        var reader: ReversedLinesFileReader = null

        try {
            reader = new ReversedLinesFileReader(file, 4096, encoding)

            // Holds up to HALF of the most recently read lines. Because the reader moves
            // backwards, these are the lines that follow the current line in the file.
            val lastLines = VisorCircularBuffer[String](HALF)

            var line: String = reader.readLine()
            var lineCnt = 0
            var resCnt = 0
            var lastFound = -1

            while (line != null) {
                lineCnt += 1

                // Runs only while the newest match is at most HALF lines back. Older matches
                // already have their full preceding context.
                if (lastFound >= 0 && lineCnt - lastFound <= HALF) {
                    // At this point we have the whole 'after' part.
                    val after = buf.takeRight(HALF)

                    // Update 'after' by adding more line from current line.
                    for (i <- 0 until after.size) {
                        val tup = after.get(i)

                        val lineNum = tup.get2

                        val delta = lineCnt - lineNum

                        // With HALF of 2, a match at count 10 gets the line at count 11 in slot 1
                        // and the line at count 12 in slot 0. The line at count 13 has a delta of
                        // 3 and is ignored.
                        if (delta <= HALF && delta != 0)
                            tup.get1()(HALF - delta) = line
                    }
                }

                // The line is lower-cased, but searchStr is used as given. After the limit is
                // reached, reading goes on so that contexts are filled and lineCnt reaches the
                // total line count.
                if (resCnt < limit && line.toLowerCase.contains(searchStr)) {
                    val lines = new Array[String](VisorLogSearchResult.LINE_CNT)

                    lines(HALF) = line

                    // The newest line in the buffer is the next one in file order, so it goes to
                    // HALF+1. Slots beyond what the buffer holds stay null near the end of the
                    // file.
                    for (i <- 1 to lastLines.size)
                        lines(HALF + i) = lastLines(lastLines.size - i)

                    lastFound = lineCnt

                    buf += new T3(lines, lineCnt, 0)

                    resCnt += 1
                }

                lastLines += line
                line = reader.readLine()
            }

            reader.close()

            // Reverse found lines positions.
            buf.foreach(r => {
                r.set2(lineCnt - r.get2() + 1)
                r.set3(lineCnt)
            })

            buf
        }
        finally {
            U.close(reader, null)
        }
    }
}
