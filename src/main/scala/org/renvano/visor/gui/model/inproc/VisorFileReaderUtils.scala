package org.renvano.visor.gui.model.inproc

import java.io.{File, FileFilter, FileNotFoundException, IOException, RandomAccessFile}
import java.nio.charset.Charset

import org.renvano.grid.GridException
import org.renvano.grid.util.scala.impl
import org.renvano.grid.util.{GridUtils => U}
import org.renvano.visor.gui.model.VisorFileBlock

import scala.collection.mutable.ListBuffer
import scala.util.control.Breaks._

/**
  * File/folder utilities.
  */
private[inproc] object VisorFileReaderUtils {
    // Max folder depth to scan.
    final val MAX_FOLDER_DEPTH = 4

    /**
      * Reads lines from the file starting at the given position.
      *
      * @param blockSize Block size.
      * @param file File to read from.
      * @param enc File encoding.
      * @param pos Starting position.
      * @param markerAfterNewLine Whether marker is after new line or not.
      * @param lastModified Last modified.
      */
    def readTailLines(blockSize: Int, file: File, enc: String, pos: Long,
        markerAfterNewLine: Boolean, lastModified: Long): Option[VisorFileBlock] = {
        var raFile: RandomAccessFile = null

        var markerPos = pos

        try {
            raFile = new RandomAccessFile(file, "r")

            val fileLen = file.length()

            val newLastMod = file.lastModified()

            // Handle empty files (including would-be tailed files)
            if (fileLen == 0)
                // An empty file still returns an empty block when its timestamp changed, so the
                // caller can pick up the new modification time.
                if (lastModified == newLastMod)
                    None
                else
                    Some(new VisorFileBlockImpl(Array.empty[Byte], markerPos, newLastMod, fileLen, file.getPath))
            else {
                // See if we have anything new to return.
                if (markerPos >= fileLen)
                    // No changes...
                    if (lastModified == newLastMod)
                        return None
                    // Handle case when file has been replaced
                    // with a smaller file
                    else if (markerPos >= fileLen + 1)
                        markerPos = 0

                // Read from marker position.
                val charset = Charset.forName(enc)

                // Count how many bytes a newline takes for the given encoding
                val newLineSeqs = Array(
                    "\r\n".getBytes(enc),
                    "\n".getBytes(enc),
                    "\r".getBytes(enc)
                ) // Order matters

                val charset1 = Charset.forName("UTF-16BE")
                val charset2 = Charset.forName("UTF-16LE")
                // Only UTF-16BE and UTF-16LE step by 2 bytes, which keeps scans aligned on code
                // units. Every other charset steps byte by byte.
                val byteInc = if (charset == charset1 || charset == charset2) 2 else 1

                // Set position to last position in the file
                // (taking into account how many bytes a char takes in the encoding)
                raFile.seek(markerPos)

                val block = new Array[Byte](blockSize)

                val cntRead = {
                    val toRead = math.min(blockSize, (fileLen - markerPos).toInt)

                    val r = raFile.read(block, 0, toRead)

                    // A short read raises an error instead of reading again.
                    if (r != toRead)
                        throw new GridException("Count of requested and actually red bytes does not match " +
                            "[cntRead=" + r + ", toRead=" + toRead + ']')

                    r
                }

                var start = 0

                // Offset position in the block
                var off = 0

                // Skip the part of a line that begins before the marker.
                if (markerPos != 0 && !markerAfterNewLine) {
                    // The forward scan returns the index just past the first newline, or a value
                    // of at least cntRead when none is found.
                    off = newLinePosition(block, off, cntRead, byteInc, newLineSeqs, fwd = true)

                    if (off >= cntRead)
                        return Some(new VisorFileBlockImpl(block, markerPos + blockSize, newLastMod, fileLen, file.getPath))

                    start = off
                }

                // Now read backwards until the last newline (which tells us where to stop)
                off = newLinePosition(block, cntRead - byteInc, cntRead, byteInc, newLineSeqs, fwd = false)

                if (off <= 0) {
                    // No newline found, return the whole block if it is full.
                    if (start == 0 && cntRead == blockSize)
                        return Some(new VisorFileBlockImpl(block, markerPos + blockSize, newLastMod, fileLen, file.getPath))

                    val res = new Array[Byte](cntRead - start)

                    U.arrayCopy(block, start, res, 0, cntRead - start)

                    Some(new VisorFileBlockImpl(res, markerPos + res.length, newLastMod, fileLen, file.getPath))
                }
                else {
                    // The length includes the newline, and the marker advances by exactly the
                    // bytes returned. Example: block "ab\ncd" with start 0 gives off 2, so 3 bytes
                    // "ab\n" are returned and the marker moves by 3.
                    val res = new Array[Byte](off - start + 1)

                    U.arrayCopy(block, start, res, 0, res.length)

                    Some(new VisorFileBlockImpl(res, markerPos + res.length, newLastMod, fileLen, file.getPath))
                }
            }
        }
        catch {
            case e: IOException => throw new GridException(e)
        }
        finally {
            // Runs on every path, including the early returns.
            U.close(raFile, null)
        }
    }

    /**
      * Reads a block from the file.
      *
      * @param blockSize Maximum block size to read.
      * @param file File to read from.
      * @param pos Starting position in file.
      * @param len File length to use or `-1` to use the actual file length.
      * @return Read block or `None` if there is nothing to read.
      */
    def readBlock(blockSize: Int, file: File, pos: Long, len: Long): Option[VisorFileBlock] = {
        var raFile: RandomAccessFile = null

        try {
            raFile = new RandomAccessFile(file, "r")

            // A len of -1 means the file's current length is used.
            val fileLen = if (len == -1) file.length() else len

            val newLastMod = file.lastModified

            // Handle empty files (including would-be tailed files)
            if (fileLen == 0)
                Some(new VisorFileBlockImpl(Array.empty[Byte], pos, newLastMod, fileLen, file.getPath))
            else {
                // See if we have anything new to return.
                if (pos >= fileLen)
                    None
                else {
                    raFile.seek(pos)

                    val block = new Array[Byte](blockSize)

                    val cntRead = {
                        val toRead = math.min(blockSize, (fileLen - pos).toInt)

                        val r = raFile.read(block, 0, toRead)

                        if (r != toRead)
                            throw new GridException("Count of requested and actually red bytes does not match " +
                                "[cntRead=" + r + ", toRead=" + toRead + ']')

                        r
                    }

                    // A full block is returned as is. A shorter read is copied into an array of
                    // exactly cntRead bytes.
                    if (cntRead == blockSize)
                        Some(new VisorFileBlockImpl(block, pos + blockSize, newLastMod, fileLen, file.getPath))
                    else {
                        val res = new Array[Byte](cntRead)

                        U.arrayCopy(block, 0, res, 0, cntRead)

                        Some(new VisorFileBlockImpl(res, pos + cntRead, newLastMod, fileLen, file.getPath))
                    }
                }
            }
        }
        catch {
            case e: IOException => throw new GridException(e)
        }
        finally {
            U.close(raFile, null)
        }
  }

    /**
      * Helper method that returns number of bytes the matches a new line byte sequence.
      *
      * @param data Byte array to inspect for a new line sequence.
      * @param off The offset in the byte array to look at.
      * @param newLineSeqs Sequence of new line byte arrays.
      * @param fwd Whether forward or backward iteration.
      * @return Number of bytes to match or `0` if no match was found.
      */
    private def newLineMatchByteCount(data: Array[Byte], off: Int, newLineSeqs: Array[Array[Byte]], fwd: Boolean): Int = {
        // The return inside the closure exits the method at the first sequence that matches, so
        // array order decides which length wins.
        newLineSeqs.foreach(newLineSeq => {
            var found = true

            if (fwd) {
                for (j <- 0 until newLineSeq.length) {
                    val k = off + j

                    found &= (k < data.length && data(k) == newLineSeq(j))
                }
            }
            else {
                // Backwards, the sequence is matched so that it ends at off. Indexes outside the
                // array count as a mismatch.
                for (j <- newLineSeq.length - 1 to 0 by -1) {
                    val k = off + j - (newLineSeq.length - 1)

                    found &= (k >= 0 && data(k) == newLineSeq(j))
                }
            }

            if (found)
                return newLineSeq.length
        })

        0
    }

    /**
      * Finds new line position.
      *
      * @param block Block.
      * @param pos Position to start from.
      * @param cntRead Number of bytes read in block.
      * @param byteInc Number of bytes to increment with.
      * @param newLineSeqs Sequences to check.
      * @param fwd Flag to define direction.
      * @return New line position.
      */
    private def newLinePosition(
        block: Array[Byte],
        pos: Int,
        cntRead: Int,
        byteInc: Int,
        newLineSeqs: Array[Array[Byte]],
        fwd: Boolean
    ): Int = {
        var off = pos

        if (fwd) {
            while (off < cntRead) {
                val matchByteCount = newLineMatchByteCount(block, off, newLineSeqs, fwd)

                if (matchByteCount > 0)
                    return off + matchByteCount
                else
                    off += byteInc
            }
        }
        else {
            while (off > 0) {
                val matchByteCount = newLineMatchByteCount(block, off, newLineSeqs, fwd)

                if (matchByteCount > 0)
                    return off
                else
                    off -= byteInc
            }
        }

        off
    }

    /**
      * Function that does file tree scan.
      *
      * @param f Root file.
      * @param maxDepth Maximum depth.
      * @param filter Optional filter.
      * @return Stream of files.
      */
    def fileTree(f: File, maxDepth: Int, filter: Option[FileFilter]): Stream[File] =
        // The root comes first, and the stream is lazy. maxDepth counts levels below the root, and
        // a null listing, from an IO error or a non-directory, yields nothing.
        f #:: (
            if (maxDepth > 0 && f.isDirectory) {
                val l = if (filter.isEmpty) f.listFiles() else f.listFiles(filter.get)

                if (l == null) Stream.empty
                else l.toStream.flatMap(fileTree(_, maxDepth - 1, filter))
            }
            else
                Stream.empty
        )

    /**
      * Finds latest files in the given folder that match to given regexp. Maximum of `maxTotalBytes` bytes is returned.
      *
      * @param folder Folder to scan.
      * @param regex Regular expression that file name should match or `null` to match all file names.
      * @param maxTotalBytes Maximum total for files to return.
      * @return Find latest file.
      */
    def latestMatchingFiles(folder: String, regex: String, maxTotalBytes: Long): Seq[File] = {
        val dir = new File(U.resolveRenvaNoUrl(folder).toURI)

        val matchingFiles =
            fileTree(dir, MAX_FOLDER_DEPTH, Some(new FileFilter {
                // Directories are accepted whatever their name, so the scan can descend into them.
                // Hidden files and folders are skipped.
                @impl def accept(f: File) = !f.isHidden && (f.isDirectory || regex == null || f.getName.matches(regex))
            }))
            .filter(_.isFile).sortBy(_.lastModified).reverse

        if (matchingFiles.length == 0)
            Seq.empty
        else {
            val buf = ListBuffer.empty[File]

            var size = 0L

            breakable {
                matchingFiles.foreach(f => {
                    if (isTextFile(f, isEmptyOk = true)) {
                        // The budget is checked before adding, so the last file accepted may push
                        // the total over maxTotalBytes. Example: with a limit of 100 and newest
                        // files of 60, 60 and 10 bytes, the first two are kept (120 bytes).
                        // Non-text files neither appear in the result nor count toward the total.
                        if (size <= maxTotalBytes)
                            buf.append(f)
                        else
                            break()

                        size += f.length
                    }
                })
            }

            buf
        }
    }

    /**
      * Finds latest file in given folder that match to given regexp.
      *
      * @param folder Folder to scan.
      * @param regex Regular expression that file name should match or `null` to match all file names.
      * @return Find latest file.
      */
    def latestMatchingFile(folder: String, regex: String): Option[File] = {
        val dir = new File(U.resolveRenvaNoUrl(folder).toURI)

        val matchingFiles = fileTree(dir, MAX_FOLDER_DEPTH, Some(new FileFilter {
            @impl def accept(f: File) = !f.isHidden && (f.isDirectory || regex == null || f.getName.matches(regex))
        })).filter(_.isFile)

        var res: Option[File] = None
        var latestMod = 0L

        matchingFiles.foreach(f => {
            val lastMod = f.lastModified()

            // A strictly greater time is required, so on a tie the file met first is kept, and a
            // file whose lastModified is 0 is never chosen. The MIME check runs only for files
            // newer than the current best.
            if (lastMod > latestMod && VisorFileReaderUtils.isTextFile(f, isEmptyOk = true)) {
                latestMod = lastMod
                res = Some(f)
            }
        })

        res
    }

    /**
      * Checks whether given file is plain text file.
      *
      * @param f File to check.
      * @param isEmptyOk Whether to consider an empty file as text file or not.
      * @return `True` if given file is a plain text file.
      */
    def isTextFile(f: File, isEmptyOk: Boolean): Boolean = {
        // Empty files skip MIME detection, because there is no content to inspect.
        if (f.length() == 0)
            isEmptyOk
        else
            try {
                val mime = U.detectMimeType(f)

                mime == "text/plain" || mime == "application/xml"
            }
            catch {
                // A file that vanished after the scan counts as not text.
                case _: FileNotFoundException => false
            }
    }
}
