package org.renvano.visor.gui.tabs.log

import java.awt.Window
import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File, FileNotFoundException, FileOutputStream}
import java.util.UUID
import java.util.regex.Pattern
import java.util.zip.GZIPInputStream
import javax.swing.JFileChooser

import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.pref.VisorUserHistory

/**
 * Log search and log download routines shared by log search dialog, log search tab and log viewer.
 */
object VisorSearchUtils {
    /** Size of block to download whole file with. */
    private final val DOWNLOAD_BLOCK_SZ = 1024 * 1024

    /**
     * Searches logs on given nodes in background and opens log search tab with results.
     *
     * @param nids Nodes to search logs on.
     * @param searchStr String to search.
     * @param folder Log folder.
     * @param maxCnt Maximum number of results.
     * @param win Parent window for messages.
     * @param onNoResults Called on event thread when nothing is found.
     * @param onRemoteFolderNotFound Called on event thread when log folder is not found on nodes.
     */
    def search(nids: Seq[UUID], searchStr: String, folder: String, maxCnt: Int, win: Window,
        onNoResults: () => Unit, onRemoteFolderNotFound: () => Unit = () => ()) {
        // Log file name from history: either regular expression or plain name.
        val (isRegex, displayPtrn) = VisorUserHistory.getRemoteLogName

        val searchPtrn = if (isRegex) displayPtrn else Pattern.quote(displayPtrn)

        spawn {
            try {
                val res = cindy.searchLogs(nids, folder, searchStr, searchPtrn, maxCnt).get

                val found = res.collect { case Right(r) => r }.flatten

                val errs = res.collect { case Left(e) => e }

                errs.foreach(e => VisorLogger.omg("Failed to search logs on node: " + e.nodeID, e.ex, e.nodeID))

                eventQueue {
                    if (found.nonEmpty)
                        VisorGuiManager.frame.openLogSearchTab(nids, found, searchStr, folder, displayPtrn, searchPtrn)
                    else if (errs.nonEmpty && errs.forall(e => folderNotFound(e.ex))) {
                        VisorMessageBox.omg(win, <span>Log folder <b>{folder}</b> is not found on nodes.</span>,
                            log = false)

                        onRemoteFolderNotFound()
                    }
                    else
                        onNoResults()
                }
            }
            catch {
                case e: Exception =>
                    eventQueue(VisorMessageBox.omg(win, "Failed to search logs.", e))
            }
        }
    }

    /**
     * @param e Exception.
     * @return Whether exception tells that log folder is not found.
     */
    private def folderNotFound(e: Throwable): Boolean =
        e != null && (e.isInstanceOf[FileNotFoundException] || folderNotFound(e.getCause))

    /**
     * Downloads log file found by search to chosen local folder.
     *
     * @param nid Node to download file from.
     * @param path File path on node.
     * @param win Parent window.
     */
    def download(nid: UUID, path: String, win: Window) {
        download(win, nid, Seq((path, -1L, -1L)))
    }

    /**
     * Downloads given files from node to chosen local folder.
     *
     * @param win Parent window.
     * @param nid Node to download files from.
     * @param files Files to download: path, size and last modification time.
     * @param blockSz Size of file tail to download, or `None` to download whole files.
     */
    def download(win: Window, nid: UUID, files: Seq[(String, Long, Long)], blockSz: Option[Int] = None) {
        val fc = fileChooser("Choose Folder To Download Files To", JFileChooser.SAVE_DIALOG)

        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY)

        if (fc.showDialog(win, "Download") == JFileChooser.APPROVE_OPTION) {
            val dir = fc.getSelectedFile

            spawn {
                files.foreach { case (path, _, _) =>
                    val dst = new File(dir, new File(path).getName)

                    try {
                        downloadFile(nid, path, dst, blockSz)

                        VisorLogger.fyi("File downloaded: " + dst.getAbsolutePath)
                    }
                    catch {
                        case e: Exception =>
                            eventQueue(VisorMessageBox.omg(win, "Failed to download file: " + path, e))
                    }
                }
            }
        }
    }

    /**
     * Downloads one file block by block.
     *
     * @param nid Node to download file from.
     * @param path File path on node.
     * @param dst Local file to write.
     * @param tailSz Size of file tail to download, or `None` to download whole file.
     */
    private def downloadFile(nid: UUID, path: String, dst: File, tailSz: Option[Int]) {
        val out = new FileOutputStream(dst)

        try {
            // First block: file tail of given size or file start.
            var blk = tailSz match {
                case Some(sz) => cindy.fileTail(nid, path, sz, 0L)
                case None => cindy.fileOffset(nid, path, 0L, 0, DOWNLOAD_BLOCK_SZ)
            }

            var done = false

            while (!done) {
                val b = blk.fold(e => throw e, b => b)

                val data = unzip(b.data, b.zipped)

                out.write(data)

                val next = b.offset + data.length

                done = tailSz.isDefined || data.isEmpty || next >= b.size

                if (!done)
                    blk = cindy.fileOffset(nid, path, 0L, next.toInt, DOWNLOAD_BLOCK_SZ)
            }
        }
        finally {
            out.close()
        }
    }

    /**
     * @param data Block data.
     * @param zipped Whether data are zipped.
     * @return Unzipped data.
     */
    private def unzip(data: Array[Byte], zipped: Boolean): Array[Byte] =
        if (!zipped)
            data
        else {
            // Blocks are gzipped by the node (GridUtils.zipBytes).
            val in = new GZIPInputStream(new ByteArrayInputStream(data))

            try {
                val out = new ByteArrayOutputStream(data.length * 4)

                val buf = new Array[Byte](8192)

                Iterator.continually(in.read(buf)).takeWhile(_ != -1).foreach(out.write(buf, 0, _))

                out.toByteArray
            }
            finally {
                in.close()
            }
        }

    /**
     * Unzips block data into given buffer.
     *
     * @param zipped Zipped data.
     * @param out Buffer to unzip to.
     * @return Number of bytes written to buffer.
     */
    def unzipBytes(zipped: Array[Byte], out: Array[Byte]): Int = {
        val data = unzip(zipped, zipped = true)

        val cnt = math.min(data.length, out.length)

        System.arraycopy(data, 0, out, 0, cnt)

        cnt
    }
}
