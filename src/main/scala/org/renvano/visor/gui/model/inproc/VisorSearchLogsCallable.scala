/*
 * Searches the log files under a resolved folder for a substring and returns each match with the
 * lines around it. call walks non-hidden files up to four levels deep, newest first, and passes
 * each text file to searchTailLines with whatever is left of the result limit. It stops once the
 * limit is reached. searchTailLines reads a file from its end backwards, so it fills in context
 * after a match from lines it has already read and context before a match from lines it reads
 * later. It then turns counts taken from the end into line numbers counted from the start.
 */
package org.renvano.visor.gui.model.inproc

import org.apache.commons.io.input.ReversedLinesFileReader
import org.renvano.grid.kernal.GridInternalException
import org.renvano.grid.lang.GridCallable
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import org.renvano.grid.util.{GridUtils => U}
import org.renvano.grid.Grid
import org.renvano.grid.typedef.T3
import org.renvano.scalar.scalar._
import org.renvano.visor.utils.VisorCircularBuffer
import org.renvano.visor.gui.model.VisorLogSearchResult
import org.renvano.visor.gui.model.VisorLogSearchResult.LINE_CNT
import java.io.{UnsupportedEncodingException, FileFilter, File, FileNotFoundException}
import java.nio.charset.Charset
import VisorFileReaderUtils._
import scala.collection.JavaConversions._
import scala.collection.mutable.{ListBuffer, ArrayBuffer}
import scala.util.control.Breaks._

/**
 * Searches substring in logs
 *
 * @param folder folder to search
 * @param searchStr string to search in logs
 * @param limit maximum number of results
 */
class VisorSearchLogsCallable(
    searchStr: String,
    folder: String,
    limit: Int) extends GridCallable[Seq[VisorLogSearchResult]] {
    /**
     * Injected by the grid; call uses it for the local node id and for the warning logger.
     */
    @GridInstanceResource
    val g: Grid = null

    @impl def call(): Seq[VisorLogSearchResult] = {
        val url = U.resolveRenvaNoUrl(folder)

        if (url == null)
            throw new GridInternalException(new FileNotFoundException("Log folder not found: " + folder))

        val uuid = g.localNode.id

        val buf = ArrayBuffer.empty[VisorLogSearchResult]

        val fld = new File(url.toURI)

        // Skips the folder path plus one separator so that stored paths are relative: for folder
        // "/logs", pathIdx is 6 and "/logs/a.log" becomes "a.log".
        val pathIdx = fld.getPath.length + 1

        val matchingFiles = fileTree(fld, maxDepth = 4, Some(new FileFilter {
                @impl def accept(f: File): Boolean = !f.isHidden
            }))
            .filter(_.isFile)
            .sortBy(_.lastModified())
            .reverse

        // Running total across all files; each file gets only limit - cnt, so the sum never goes
        // past limit.
        var cnt: Int = 0

        breakable {
            matchingFiles foreach ((f: File) =>
                if (isTextFile(f, checkContent = false)) {
                    val enc = U.detectEncoding(f, null)

                    // Special handling for files with unknown encoding.
                    val encoding = if (enc != null) enc else Charset.defaultCharset.toString

                    try {
                        val fileRes = VisorSearchLogsCallable.searchTailLines(f, encoding, searchStr, limit - cnt)

                        cnt += fileRes.size

                        fileRes.foreach((r: T3[Array[String], Int, Int]) =>
                            buf.append(new VisorLogSearchResultImpl(uuid, f.getPath.substring(pathIdx), f.length(), f.lastModified(),
                                r._1, r._2, r._3, encoding)))
                    }
                    catch {
                        // A file whose detected encoding the reader rejects is logged and skipped,
                        // and the search goes on with the next file.
                        case e: UnsupportedEncodingException =>
                            g.log.warning("Log search does not support encoding [" + enc +
                                "] which was detected for file " + f.getPath)
                    }

                    if (cnt >= limit)
                        break()
                })
        }

        if (matchingFiles.length == 0) Seq.empty else buf.toSeq
    }
}

object VisorSearchLogsCallable {
    /**
     * Context lines on each side of a match; the match sits at index HALF of a LINE_CNT array.
     */
    private final val HALF: Int = LINE_CNT / 2

    private def searchTailLines(file: File, encoding: String, searchStr: String, limit: Int): Seq[T3[Array[String], Int, Int]] = {
        val buf = ListBuffer.empty[T3[Array[String], Int, Int]]

        var reader: ReversedLinesFileReader = null

        try {
            reader = new ReversedLinesFileReader(file, 4096, encoding)

            val lastLines = VisorCircularBuffer[String](HALF)

            var line = reader.readLine()

            var lineCnt = 0

            var resCnt = 0

            var lastFound = -1

            while (line != null) {
                lineCnt += 1

                // Lines read after a match come before it in the file. A line delta lines back
                // goes to index HALF - delta: with HALF 2, a match counted at 10 and the current
                // line at 12 fill index 0.
                if (lastFound >= 0 && lineCnt - lastFound <= HALF) {
                    val after = buf.takeRight(HALF)

                    for (v <- 0 until after.size) {
                        val tup = after.get(v)

                        val lineNum = tup._2

                        val delta = lineCnt - lineNum

                        if (delta <= HALF && delta != 0) {
                            val lines = tup._1

                            lines(HALF - delta) = line
                        }
                    }
                }

                // searchStr is compared as given against the lowercased line. Past the limit,
                // reading goes on only to fill context and count the total lines.
                if (resCnt < limit && line.toLowerCase.contains(searchStr)) {
                    val lines = new Array[String](LINE_CNT)

                    lines(HALF) = line

                    // Add line in right part of search result.
                    for (v <- 1 to lastLines.size)
                        // Takes lines already read, which follow the match in the file, and places
                        // them after it at HALF + 1 upward.
                        lines(HALF + v) = lastLines(lastLines.size - v)

                    lastFound = lineCnt

                    // The second field is a count from the end for now; the third is set once the
                    // total is known.
                    buf += new T3(lines, lineCnt, 0)

                    resCnt += 1
                }

                lastLines += line

                line = reader.readLine()
            }

            reader.close()

            buf.foreach(r => {
                // Turn line number counted from the end of file into one counted from the start.
                r.set2(lineCnt - r.get2() + 1)
                // Set full lines count.
                r.set3(lineCnt)
            })

            buf
        }
        finally {
            // Releases the reader even when reading throws.
            U.close(reader, null)
        }
    }
}
