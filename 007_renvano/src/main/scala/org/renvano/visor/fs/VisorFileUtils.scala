package org.renvano.visor.fs

import java.io.IOException
import java.net.{ConnectException, URISyntaxException}

import org.apache.hadoop.ipc.RemoteException
import org.apache.hadoop.security.AccessControlException
import org.renvano.grid.ggfs.{GridGgfsInvalidHdfsVersionException, GridGgfsCorruptedFileException}
import org.renvano.grid.GridException
import org.renvano.grid.util.typedef.X
import org.renvano.visor.fs.VisorFileOperation.VisorFileOperation
import org.renvano.visor.fs.hadoop.{VisorGgfsFileSystem, VisorHadoopFileSystem}
import java.nio.file.{NoSuchFileException, AccessDeniedException, InvalidPathException}

import org.renvano.visor.gui.VisorGuiUtils._
import scala.xml.{Elem, Utility}

import VisorFileProtocol._

/**
 * Utilities methods for implementation of file system management.
 */
object VisorFileUtils {
    /** Windows separator. */
    private final val WIN_SEPARATOR = '\\'

    /** Unix separator. */
    private final val UNIX_SEPARATOR = '/'

    /**
     * Titles for operation failed message.
     *
     * @param operation Operation.
     * @param path Path.
     */
    private def operationTitle(operation: VisorFileOperation, path: String) = operation match {
        case VisorFileOperation.CREATE => <b>New folder creation failed.</b>
        case VisorFileOperation.COPY => <b>Copy failed.</b>
        case VisorFileOperation.MOVE => <b>Move failed.</b>
        case VisorFileOperation.RENAME => <b>Rename failed.</b>
        case VisorFileOperation.DELETE => <b>Delete failed.</b>
        case VisorFileOperation.NAVIGATE => <b>Failed to navigate to folder: {path}.</b>
        case VisorFileOperation.READ => <b>Failed to read file: {path}.</b>
        case VisorFileOperation.WRITE => <b>Failed to write file: {path}.</b>
    }

    /**
     * Operation details.
     *
     * @param fs File system.
     * @param e Exception that take place.
     */
    private def operationDetail(fs: VisorFileSystem, e: Exception) = {
        if (fs.available()) {
            if (X.hasCause(e, classOf[VisorFileAlreadyExistsException])) {
                val file = X.cause(e, classOf[VisorFileAlreadyExistsException]).file

                <span>{folderOrFile(file.isDirectory, hid = true)} already exists within same file system.</span>
            }
            else if (X.hasCause(e, classOf[VisorFileDestinationNotFoundException])) {
                val file = X.cause(e, classOf[VisorFileDestinationNotFoundException]).file

                <span>Destination {folderOrFile(file.isDirectory)} <b>{shorten(file.path)}</b> does not exist anymore.</span>
            }
            else if (X.hasCause(e, classOf[VisorFileMkDirFailedException])) {
                val folder = X.cause(e, classOf[VisorFileMkDirFailedException]).folder

                <span>Failed to create folder <b>{shorten(folder.path)}</b>.</span>
            }
            else if (X.hasCause(e, classOf[VisorFileLockedException])) {
                val file = X.cause(e, classOf[VisorFileLockedException]).file

                val fileName = shorten(file.path)

                <span>
                    {folderOrFile(file.isDirectory, hid = true)} <b>{fileName}</b><br/>
                    {if (file.exists) {
                        <span>may be locked by another process or permission denied.</span>
                    }
                    else {
                        <span>does not exist anymore.</span>
                    }}
                </span>
            }
            else if (X.hasCause(e, classOf[VisorFileRenameException])) {
                val re = X.cause(e, classOf[VisorFileRenameException])

                val file = re.file

                val fileName = shorten(file.path)

                <span>
                    {folderOrFile(file.isDirectory, hid = true)} <b>{fileName}</b>
                    {if (fileName.size > 50) { <br/> } else { <span></span> }}
                    {re.msg}
                </span>
            }
            else if (X.hasCause(e, classOf[AccessControlException])) {
                val msg = Utility.escape(X.cause(e, classOf[AccessControlException]).getMessage)

                if (msg.indexOf("Permission denied") < 0)
                    <span>{msg}</span>
                else
                    <span>Permission denied.</span>
            }
            else if (X.hasCause(e, classOf[AccessDeniedException])) {
                <span>Permission denied.</span>
            }
            else if (X.hasCause(e, classOf[ConnectException])) {
                <span>Visor lost connection to file system: {fs}.</span>
            }
            else if (X.hasCause(e, classOf[GridGgfsInvalidHdfsVersionException])) {
                <span>
                    Most likely HDFS version you are connecting to differs from local client version.<br/>
                    Check HDFS version and start GGFS node with '-h1' argument if you are connecting to HDFS v1.x.<br/>
                    For more information see:<br/>
                    &nbsp;&nbsp;&nbsp;&nbsp;Troubleshooting: http://help.example/troubleshooting<br/>
                    &nbsp;&nbsp;&nbsp;&nbsp;Documentation Center: http://help.example/documentation<br/>
                </span>
            }
            else if (X.hasCause(e, classOf[NoSuchFileException])) {
                <span>File does not exist anymore.</span>
            }
            else if (X.hasCause(e, classOf[GridGgfsCorruptedFileException])) {
                <span>Failed to retrieve file's data. Most likely node with this file is stopped.</span>
            }
            else if (X.hasCause(e, classOf[IOException])) {
                if (X.hasCause(e, classOf[GridException]))
                    <span>{Utility.escape(X.cause(e, classOf[GridException]).getOriginalMessage)}</span>
                else if (X.hasCause(e, classOf[RemoteException]))
                    <span>Most likely HDFS is corrupt or Hadoop datanodes are not available.</span>
                else
                    <span>{Utility.escape(Option(X.cause(e, classOf[IOException]).getMessage).getOrElse(""))}</span>
            }
            else if (X.hasCause(e, classOf[URISyntaxException]))
                <span>File name contains unsupported characters.</span>
            else if (e.isInstanceOf[InvalidPathException])
                <span>{Utility.escape(e.getMessage)}</span>
            else
                <span></span>
        }
        else {
            <span>Visor lost connection to file system: {fs}.</span>
        }
    }

    /**
     * Generate HTML with error message.
     *
     * @param operation Operation
     * @param fs File system.
     * @param e Exception that take place.
     * @param fileName File name.
     * @return HTML for display in dialog's message box.
     */
    def errorMessage(
        operation: VisorFileOperation,
        fs: VisorFileSystem,
        e: Exception,
        fileName: String = "") = {
        assert(operation != null)
        assert(e != null)

        <html>
            {operationTitle(operation, fileName)}<br/>
            {operationDetail(fs, e)}
        </html>
    }

    /**
     * Check that file system available.
     *
     * @param fs File system.
     * @return `True` in case of file system available.
     */
    def checkAvailable(fs: VisorFileSystem): Boolean = {
        assert(fs != null)

        if (!fs.available()) {
            fs.protocol match {
                case HDFS => VisorHadoopFileSystem.disconnect(fs.asInstanceOf[VisorHadoopFileSystem])

                case GGFS => VisorGgfsFileSystem.disconnect(fs.asInstanceOf[VisorGgfsFileSystem])

                case _ => // No-op.
            }

            false
        }
        else
            true
    }

    /**
     * Separators to Unix format.
     *
     * @param path Path.
     */
    def separatorsToUnix(path: String) =
        if (path == null || path.indexOf(WIN_SEPARATOR) == -1)
            path
        else
            path.replace(WIN_SEPARATOR, UNIX_SEPARATOR)
}
