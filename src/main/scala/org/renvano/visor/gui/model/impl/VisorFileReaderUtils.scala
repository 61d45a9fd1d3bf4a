/*
 * Reads byte blocks from files and finds the newest text files under a folder for display.
 * readTail and readOffset both hand off to read0, which checks the requested offset against the
 * file's current size and modification time, reads at most blockSz bytes with a random-access file
 * and wraps them with position, time, size and path. latestMatchingFiles and latestMatchingFile
 * walk the folder through fileTree to at most MAX_FOLDER_DEPTH levels, keep visible files whose
 * names match the regex, and accept only those that isTextFile confirms by Tika MIME detection.
 * detectEncoding stands apart: it tries the universalchardet detector first and falls back to
 * Tika's detector.
 */
package org.renvano.visor.gui.model.impl

import org.apache.tika.io.TikaInputStream
import org.apache.tika.metadata.Metadata
import org.apache.tika.mime.MimeTypes
import org.apache.tika.parser.txt.UniversalEncodingDetector
import org.renvano.grid.util.{GridUtils => U}
import org.renvano.visor.gui.model.data.VisorFileBlock
import org.renvano.visor.gui.model.impl.data.VisorFileBlockImpl
import org.jetbrains.annotations.Nullable
import org.mozilla.universalchardet.UniversalDetector

import java.io.{File, FileFilter, FileInputStream, FileNotFoundException, IOException}

/**
 * Contains utility functions for reading log files.
 */
object VisorFileReaderUtils {
    /** Defines maximum folder depth used in searching latted updated file */
    final val MAX_FOLDER_DEPTH = 4

    /** Singleton for Apache Tika for the *nix 'file' command analog */
    private final val MIME_DETECTOR = MimeTypes.getDefaultMimeTypes

    /** Singleton for Apache Tika text file encoding detector */
    private final val TIKA_ENC_DETECTOR = new UniversalEncodingDetector

    /**
     * Read a file ended at specified position.
     *
     * @param file File to exam.
     * @param blockSz Maximum block size in bytes.
     * @return Next block for file.
     * @throws IOException If failed to read a file.
     */
    def readTail(file: File, blockSz: Int, lastModified: Long): VisorFileBlock = {
        // With no offset, read0 starts blockSz bytes before the end, so a 10000-byte file read
        // with blockSz 4096 gives the block of bytes 5904 to 9999.
        read0(file, None, blockSz, lastModified)
    }

    /**
     * Read a file chunk from specified position.
     *
     * @param file File to exam.
     * @param off Offset in file.
     * @param blockSz Maximum block size in bytes.
     * @return Next block for file.
     * @throws IOException If failed to read a file.
     */
    def readOffset(file: File, off: Long, blockSz: Int, lastModified: Long): VisorFileBlock = {
        read0(file, Some(off), blockSz, lastModified)
    }

    /**
     * Read a file in specified position.
     *
     * @param file File to read.
     * @param off Optional offset in file.
     * @param blockSz Maximum block size in bytes.
     * @return Chunk from file.
     * @throws IOException If failed to read a file.
     */
    private[this] def read0(file: File, off: Option[Long], blockSz: Int, lastModified: Long): VisorFileBlock = {
        var raf: java.io.RandomAccessFile = null

        try {
            val fileSz = file.length
            val fileLastModified = file.lastModified

            // A file shorter than the block starts at 0: fileSz 1000 with blockSz 4096 gives
            // max(-3096, 0) = 0.
            val pos = off.getOrElse(math.max(fileSz - blockSz, 0L))

            // An offset at or past the end is an error only when the file is non-empty and its
            // modification time still equals the caller's lastModified.
            if (fileLastModified == lastModified && fileSz != 0L && pos >= fileSz)
                throw new IOException("Trying to read file block with wrong offset: " +
                    pos + " while file size: " + fileSz)

            // An empty file returns an empty block without opening the file, keeping the computed
            // position.
            if (fileSz == 0L)
                new VisorFileBlockImpl(Array.empty[Byte], pos, fileLastModified, fileSz, file.getPath)
            else {
                // toRead is capped by both blockSz and the bytes left after pos, e.g. pos 5904 in
                // a 10000-byte file with blockSz 8192 reads 4096 bytes.
                val toRead = math.max(math.min(blockSz, (fileSz - pos).toInt), 0)

                val buf = new Array[Byte](toRead)

                raf = new java.io.RandomAccessFile(file, "r")

                raf.seek(pos)

                val cntRead = raf.read(buf, 0, toRead)

                // One read call may return fewer bytes than asked, for instance if the file shrank
                // after its length was taken; that is raised as an error instead of returning a
                // partial block.
                if (cntRead != toRead)
                    throw new IOException("Count of requested and actually read bytes does not match [cntRead=" +
                        cntRead + ", toRead=" + toRead + ']')

                new VisorFileBlockImpl(buf, pos, fileLastModified, fileSz, file.getPath)
            }
        }
        finally {
            // raf is still null here if the empty-file branch ran or a failure came before the
            // file was opened.
            U.close(raf, null)
        }
    }

    /**
     * Calculate list of file in folder. With depth first traversal.
     *
     * @param file Starting folder or file.
     * @param maxDepth The maximum depth to walking. Files deeper are ignored.
     * @param filter Optional filter for file in search.
     * @return List of found files.
     */
    def fileTree(file: File, maxDepth: Int, filter: Option[FileFilter]): Seq[File] = {
        // Recursion stops at maxDepth 0 or at a non-directory, which is returned itself, so a
        // directory reached at depth 0 comes back as an entry and callers keep only results
        // passing isFile.
        if (maxDepth > 0 && file.isDirectory) {
            val l = if (filter.isEmpty) file.listFiles else file.listFiles(filter.get)

            // listFiles gives null when the path cannot be listed, which is treated as an empty
            // folder.
            if (l == null)
                Seq.empty
            else
                l.flatMap(fileTree(_, maxDepth - 1, filter))
        }
        else
            Seq(file)
    }

    /**
     * Find all matching file in specified folder.
     *
     * @param folder Folder to scan.
     * @param regex Regular expression to match.
     * @param maxTotalBytes Limit for total size of files to show, not applied.
     * @return Correctly ordered latest matching file.
     */
    def latestMatchingFiles(folder: String, regex: String, maxTotalBytes: Long): Seq[File] = {
        val dir = new File(U.resolveRenvaNoUrl(folder).toURI)

        // Directories pass the filter whatever their name so the walk can descend; file names must
        // match regex in full, since String.matches anchors the whole name; results are sorted
        // newest first by negated lastModified.
        val matchingFiles = fileTree(dir, MAX_FOLDER_DEPTH, Some(new FileFilter() {
            def accept(f: File): Boolean = !f.isHidden && (f.isDirectory || f.getName.matches(regex))
        })).filter(_.isFile).sortBy(-_.lastModified)

        // In case of empty folder.
        if (matchingFiles.length == 0) {
            Seq.empty
        } else {
            // The text check runs after sorting, so the kept files stay newest first.
            matchingFiles.filter(isTextFile(_, isEmptyOk = true))
        }
    }

    /**
     * Find latest matching file in specified folder.
     *
     * @param folder Folder to scan.
     * @param regex Regular expression to match.
     * @return Correctly ordered latest matching file.
     */
    def latestMatchingFile(folder: String, regex: String): Option[File] = {
        val dir = new File(U.resolveRenvaNoUrl(folder).toURI)

        val matchingFiles = fileTree(dir, MAX_FOLDER_DEPTH, Some(new FileFilter() {
            def accept(f: File): Boolean = !f.isHidden && (f.isDirectory || f.getName.matches(regex))
        })).filter(_.isFile)

        var res: Option[File] = None
        var latestMod = 0L

        matchingFiles.foreach(f => {
            val lastMod = f.lastModified()

            // Keeps the newest text file in one pass, running the MIME check only for files newer
            // than the current best; files whose lastModified is 0 are never picked, and on equal
            // times the first found wins.
            if (lastMod > latestMod && isTextFile(f, isEmptyOk = true)) {
                latestMod = lastMod
                res = Some(f)
            }
        })

        res
    }

    /**
      * Detects the MIME type of a document
      *
      * @param file Document which MIME type needs to be detected.
      * @return The file content type, or null if it could not be determined.
      */
    @Nullable def detectMimeType(file: File): String = {
        var in: TikaInputStream = null

        try {
            in = TikaInputStream.get(file)

            // With empty Metadata no file-name hint is given, so detection rests on the content
            // alone.
            val mp = MIME_DETECTOR.detect(in, new Metadata)

            if (mp != null) mp.toString else null
        } finally {
            U.close(in, null)
        }
    }

    /**
      * Detect file content encoding.
      *
      * @param file File to process.
      * @return The detected charset, or null if it could not be determined.
      * @throws IOException If error occurs.
      */
    @Nullable def detectEncoding(file: File): String = {
        val enc = new UniversalDetector(null)

        val fis = new FileInputStream(file)

        try {
            val buf = Array.ofDim[Byte](4096)

            var cnt = fis.read(buf)

            // Feeding stops at end of stream or once the detector is done, so a large file need
            // not be read to the end.
            while (cnt > 0 && !enc.isDone) {
                enc.handleData(buf, 0, cnt)

                cnt = fis.read(buf)
            }

            enc.dataEnd()

            val res = enc.getDetectedCharset

            enc.reset()

            if (res != null) res
            else {
                // If universalchardet returns null, Tika's UniversalEncodingDetector is tried on a
                // new stream of the same file.
                val tis = TikaInputStream.get(file)

                val charset = try TIKA_ENC_DETECTOR.detect(tis, new Metadata) finally U.close(tis, null)

                if (charset != null) charset.toString else null
            }
        }
        finally {
            U.close(fis, null)
        }
    }

    /**
     * Check if file is logs file.
     *
     * @param f File to check.
     * @param isEmptyOk Return value in case of empty file.
     * @return `True` if this is a textual file.
     */
    def isTextFile(f: File, isEmptyOk: Boolean): Boolean = {
        // Visor is ready to show content of empty files.
        if (f.length == 0)
            isEmptyOk
        else {
            try {
                // Only the exact types text/plain and application/xml count as text; a null result
                // compares false.
                val mime = detectMimeType(f)

                "text/plain".equals(mime) || "application/xml".equals(mime)
            }
            catch {
                // A file removed between listing and detection counts as non-text; other
                // IOExceptions reach the caller.
                case _: FileNotFoundException => false
            }
        }
    }
}
