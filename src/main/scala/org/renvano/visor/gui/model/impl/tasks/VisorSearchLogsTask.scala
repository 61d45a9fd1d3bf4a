/*
 * Searches log files on each chosen node for lines containing a search string and returns each hit
 * with its neighbouring lines. The per-node job resolves the log folder, puts its node id into the
 * file-name pattern, walks the folder tree for matching non-hidden files newest first, and scans
 * each text file with searchTailLines until the shared result limit is reached. searchTailLines
 * reads a file backwards, so it holds recently read lines in a circular buffer and fills in lines
 * before a hit only as reading continues. reduce turns each node's outcome into Left for an
 * exception or Right for its results.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.io.{UnsupportedEncodingException, FileFilter, FileNotFoundException, File}
import java.nio.charset.Charset
import java.util.UUID

import org.apache.commons.io.input.ReversedLinesFileReader
import org.renvano.grid._
import org.renvano.grid.kernal.GridInternalException
import org.renvano.grid.compute.{GridComputeJobAdapter, GridComputeJobResult}
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import org.renvano.grid.util.{GridUtils => U}
import org.renvano.visor.gui.model.VisorExceptionWrapper
import org.renvano.visor.gui.model.data.VisorLogSearchResult
import org.renvano.visor.gui.model.impl.VisorFileReaderUtils._
import org.renvano.visor.gui.model.impl.data.VisorLogSearchResultImpl
import org.renvano.visor.utils.VisorCircularBuffer

import scala.collection.JavaConversions._
import scala.collection.mutable.{ArrayBuffer, ListBuffer}
import scala.util.control.Breaks._
import org.renvano.grid.util.typedef._

/**
 * Searches for exact phrase in the log files from specified folder on specified nodes.
 */
@GridInternal
class VisorSearchLogsTask extends VisorMultiNodeTask[VisorSearchLogsArg, Seq[Either[VisorExceptionWrapper, Seq[VisorLogSearchResult]]]] {
    /** Number of context lines on each side of a found line. */
    private final val HALF = VisorLogSearchResult.LINE_CNT / 2

    /**
     * One job is built per node id, and all of them share the same arg.
     */
    @impl protected def job(nid: UUID, arg: VisorSearchLogsArg): GridComputeJobAdapter = new GridComputeJobAdapter {
        // Injected by the grid before execute runs, so it must not be read earlier.
        @GridInstanceResource
        private val g: Grid = null

        def execute(): AnyRef = {
            val url = U.resolveRenvaNoUrl(arg.folder)

            // Throwing fails this node's job, which reduce then reports as a Left.
            if (url == null)
                throw new GridInternalException(new FileNotFoundException("Log folder not found: " + arg.folder))

            val uuid = g.localNode.id

            var ptrn = arg.ptrn

            val nidStr = uuid.toString.toLowerCase

            // Replace node id placeholders in the pattern.
            ptrn = ptrn.replace("@nid8", nidStr.take(8))
            // "@nid8" is replaced first because replacing "@nid" first would turn "@nid8" into the
            // full id followed by a stray "8".
            ptrn = ptrn.replace("@nid", nidStr)

            // Result buffer.
            val buf = ArrayBuffer.empty[VisorLogSearchResult]

            val fld = new File(url.toURI)

            // Starting index of file path relative to the log root folder.
            val pathIdx = (if (fld.isDirectory) fld else fld.getParentFile).getAbsolutePath.length + 1

            // Directories pass the filter so the walk can descend into them; filter(_.isFile)
            // drops them afterwards, and the sort plus reverse puts the newest files first.
            val matchingFiles = fileTree(fld, MAX_FOLDER_DEPTH, Some(new FileFilter {
                @impl def accept(f: File) = !f.isHidden && (f.isDirectory || f.getName.matches(ptrn))
            })).filter(_.isFile).sortBy(_.lastModified()).reverse

            // Found results count.
            var cnt: Int = 0

            breakable {
                for (f <- matchingFiles) {
                    if (isTextFile(f, false)) {
                        val enc = detectEncoding(f)

                        val encoding = if (enc == null) Charset.defaultCharset().toString else enc

                        try {
                            // Only the remaining budget is passed on, so with limit 100 and 70
                            // found the file may add at most 30.
                            val fileRes = searchTailLines(f, encoding, arg.searchStr, arg.limit - cnt)

                            cnt += fileRes.size

                            for (r <- fileRes)
                                buf.append(new VisorLogSearchResultImpl(
                                    uuid,
                                    f.getAbsolutePath.substring(pathIdx),
                                    f.length(),
                                    f.lastModified(),
                                    r.get1(),
                                    r.get2(),
                                    r.get3(),
                                    encoding
                                ))
                        }
                        catch {
                            // A file whose detected encoding cannot be read is skipped with a
                            // warning, and the search moves on to the next file.
                            case ignore: UnsupportedEncodingException =>
                                g.log.warning("Log search does not support encoding [" + enc +
                                    "] which was detected for file " + f.getPath)
                        }

                        if (cnt >= arg.limit)
                            break()
                    }
                }
            }

            if (matchingFiles.length == 0) Seq.empty else buf.toSeq
        }
    }

    @impl def reduce(results: java.util.List[GridComputeJobResult]): Seq[Either[VisorExceptionWrapper, Seq[VisorLogSearchResult]]] =
        // A failed job becomes a Left tagged with its node id, so one node's error does not hide
        // the other nodes' results.
        results.map(res =>
            if (res.getException != null)
                Left(new VisorExceptionWrapper(res.getNode.id, res.getException))
            else
                Right(res.getData.asInstanceOf[Seq[VisorLogSearchResult]])
        )

    /**
     * Search lines in file reading it from the end.
     *
     * @param file file to search in.
     * @param encoding file encoding.
     * @param searchStr String to search in file.
     * @param limit Maximum results to collect.
     * @return Sequence of Tuple3 where: <ol>
     *     <li>1 - Lines around the found line.</li>
     *     <li>2 - Line number of the found line.</li>
     *     <li>3 - Total lines in file.</li>
     * </ol>
     */
    private def searchTailLines(file: File, encoding: String, searchStr: String, limit: Int): Seq[T3[Array[String], Int, Int]] = {
        val buf = ListBuffer.empty[T3[Array[String], Int, Int]]

        var reader: ReversedLinesFileReader = null

        try {
            reader = new ReversedLinesFileReader(file, 4096, encoding)

            // Because the file is read backwards, this holds the HALF lines that follow the
            // current line in file order.
            val lastLines = VisorCircularBuffer[String](HALF)

            // Current line.
            var line: String = ""
            // Total lines read.
            var lineCnt: Int = 0
            // Result count.
            var resCnt: Int = 0

            // Line count, from the file's end, of the most recent hit; -1 means no hit yet.
            var lastFound: Int = -1

            while ({ line = reader.readLine(); line != null }) {
                lineCnt += 1

                // Only hits within HALF lines of the current one can still lack preceding lines,
                // and at most HALF hits fit in that window.
                if (lastFound >= 0 && lineCnt - lastFound <= HALF) {
                    val after = buf.takeRight(HALF)

                    // Fill preceding lines of recently found results.
                    for (i <- 0 until after.size) {
                        val tup = after.get(i)
                        val lineNum = tup.get2()
                        val delta = lineCnt - lineNum

                        // Suppose a hit was read at count 10 and the count is now 12: delta is 2,
                        // so this line goes to slot HALF-2, two lines before the hit. A delta of 0
                        // is the hit itself.
                        if (delta <= HALF && delta != 0)
                            tup.get1().update(HALF - delta, line)
                    }
                }

                if (resCnt < limit && line.toLowerCase.contains(searchStr)) {
                    val lines = new Array[String](VisorLogSearchResult.LINE_CNT)

                    lines.update(HALF, line)

                    // Fill lines that follow the found one.
                    for (i <- 1 to lastLines.size)
                        // The most recently read line is the nearest follower, so it lands in slot
                        // HALF+1. Near the file's end fewer than HALF lines exist, and the slots
                        // left over stay null.
                        lines.update(HALF + i, lastLines(lastLines.size - i))

                    lastFound = lineCnt

                    // The total is 0 for now, because it is known only once the whole file has
                    // been read.
                    buf += new T3(lines, lineCnt, 0)

                    resCnt += 1
                }

                lastLines += line
            }

            reader.close()

            // Convert line numbers and set total lines.
            for (r <- buf) {
                r.set2(lineCnt - r.get2() + 1)
                r.set3(lineCnt)
            }

            buf
        }
        finally {
            // Also closes the reader when reading throws, since the close above runs only on
            // success.
            U.close(reader, null)
        }
    }
}
