/*
 * Searches the log files under a resolved folder on the local grid node for lines containing a
 * string, and returns each match with the lines around it. call walks the folder tree, newest
 * files first, and passes each text file to searchTailLines with the remaining quota, so the total
 * number of matches stops at limit. searchTailLines reads a file backwards, keeping recently read
 * lines in a circular buffer. It fills a LINE_CNT-sized window around each hit, then converts the
 * reverse line counts into forward line numbers.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.apache.commons.io.input.ReversedLinesFileReader
import org.renvano.grid._
import org.renvano.grid.kernal.GridInternalException
import org.renvano.grid.lang.GridCallable
import java.io.{FileNotFoundException, File, FileFilter, UnsupportedEncodingException}
import java.nio.charset.Charset
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.typedef.T3
import org.renvano.grid.util.scala.impl
import org.renvano.scalar.scalar._
import collection.JavaConversions._
import collection.mutable.ListBuffer
import org.renvano.grid.util.GridUtils._
import org.renvano.visor.gui.model.data.VisorLogSearchResult
import org.renvano.visor.gui.model.impl.data.VisorLogSearchResultImpl
import org.renvano.visor.utils.VisorCircularBuffer
import VisorLogSearchResult._
import org.renvano.visor.gui.model.impl.VisorFileReaderUtils._

/**
 * 
 * Search logs callable.
 *
 */
class VisorSearchLogsCallable(
    searchStr: String,
    folder: String,
    limit: Int) extends GridCallable[Seq[VisorLogSearchResult]] {
    @impl def call(): Seq[VisorLogSearchResult] = {
        val url = resolveRenvaNoUrl(folder)
        
        if (url == null)
            throw new GridInternalException(new FileNotFoundException("Log folder not found: " + folder))
        
        val uuid = g.localNode.id

        val buf = collection.mutable.ArrayBuffer.empty[VisorLogSearchResult]

        val fld = new File(url.toURI)

        // The extra one skips the path separator, so each result holds a path relative to the
        // folder. For example, with folder "/logs" (length 5) the index is 6, and "/logs/a/x.log"
        // becomes "a/x.log".
        val pathIdx = fld.getPath.length + 1

        // Looks up to four levels deep, skips hidden entries, keeps only files and sorts them by
        // modification time descending.
        val matchingFiles = fileTree(fld, 4, Some(new FileFilter {
            @impl def accept(f: File) = !f.isHidden
        })).filter(_.isFile).sortBy(_.lastModified()).reverse

        var cnt = 0

        scala.util.control.Breaks.breakable {
            for (f <- matchingFiles) {
                if (isTextFile(f, false)) {
                    val enc = detectEncoding(f, null)
                    
                    // Falls back to the platform default charset when detection returns null.
                    val encoding = if (enc != null) enc else Charset.defaultCharset.toString

                    try {
                        // Passing limit minus cnt keeps the combined result count across files
                        // within limit.
                        val fileRes = VisorSearchLogsCallable.searchTailLines(f, encoding, searchStr, limit - cnt)
                        
                        cnt = cnt + fileRes.size

                        for (r <- fileRes)
                            buf.append(new VisorLogSearchResultImpl(uuid, f.getPath.substring(pathIdx),
                                f.length(), f.lastModified(), r._1, r._2, r._3, encoding))
                    }
                    catch {
                        // There is no method to detect encoding of files reliably.
                        // Some files could have another encoding, not equals to default encoding.
                        // In this case logs search could still fail even after checks.
                        case ignored: UnsupportedEncodingException =>
                            g.log.warning("Log search does not support encoding [" + enc +
                                "] which was detected for file " + f.getPath)
                    }

                    if (cnt >= limit)
                        scala.util.control.Breaks.break()
                }
            }
        }

        // Returns an empty sequence when no file was found; otherwise returns the accumulated
        // results.
        if (matchingFiles.length == 0) Seq.empty[VisorLogSearchResult] else buf.toSeq
    }

    /**
     * Injected by the grid through the resource annotation; call uses it for the local node id and
     * for logging.
     */
    @GridInstanceResource
    val g: Grid = null
}

object VisorSearchLogsCallable extends Serializable {
    /**
     * A window has HALF context slots on each side, with the match at index HALF.
     */
    final private val HALF = LINE_CNT / 2

    private def searchTailLines(file: File, encoding: String, searchStr: String, limit: Int):
        Seq[T3[Array[String], Int, Int]] = {
        val buf = ListBuffer.empty[T3[Array[String], Int, Int]]

        var reader: ReversedLinesFileReader = null

        try {
            reader = new ReversedLinesFileReader(file, 4096, encoding)

            // Because reading runs backwards, this holds up to HALF lines that come after the
            // current line in the file.
            val lastLines = VisorCircularBuffer[String](HALF)

            var line: String = ""

            var lineCnt = 0
            var resCnt = 0

            var lastFound = -1

            while ( {
                line = reader.readLine()
                line != null
            }) {
                lineCnt += 1

                // Lines read within HALF steps after a hit come earlier in the file, so they go
                // into slot HALF minus delta. With HALF 2 and a hit at count 10, count 11 fills
                // slot 1 and count 12 fills slot 0.
                if (lastFound >= 0 && lineCnt - lastFound <= HALF) {
                    val after = buf.takeRight(HALF)

                    for (i <- 0 until after.size) {
                        val tup = after.get(i)

                        val delta = lineCnt - tup._2

                        if (delta <= HALF && delta != 0)
                            tup._1(HALF - delta) = line
                    }
                }

                // The line is lowercased before being compared with searchStr as given. Once the
                // limit is reached, reading continues so that context and the total line count are
                // still completed.
                if (resCnt < limit && line.toLowerCase.contains(searchStr)) {
                    val lines = new Array[String](LINE_CNT)

                    lines(HALF) = line

                    // When i is 1, the most recently read line, which directly follows the match
                    // in the file, goes into slot HALF+1.
                    for (i <- 1 to lastLines.size)
                        lines(HALF + i) = lastLines(lastLines.size - i)

                    lastFound = lineCnt

                    buf += new T3(lines, lineCnt, 0)

                    resCnt = resCnt + 1
                }

                lastLines += line
            }

            reader.close()

            // lineCnt is now the file's total, so a match read k-th from the end becomes forward
            // line total-k+1. With 100 lines, the first line read becomes 100. The third field
            // holds the total.
            buf.foreach(r => {
                r.set2(lineCnt - r.get2() + 1)
                r.set3(lineCnt)
            })

            buf
        }
        finally {
            close(reader, null)
        }
    }
}
