package org.renvano.visor.fs

import org.apache.hadoop.security.AccessControlException
import org.renvano.grid.ggfs._
import org.renvano.grid.typedef.X
import org.renvano.visor.fs.VisorFileProtocol._
import org.renvano.visor.fs.hadoop.{VisorGgfsFileSystem, VisorHadoopFileSystem}

import java.io.{FileNotFoundException, IOException}
import java.net.{ConnectException, URISyntaxException}
import java.nio.file.{AccessDeniedException, NoSuchFileException, InvalidPathException}

import scala.xml.Utility._

object VisorFileOperation extends Enumeration {
    type VisorFileOperation = Value

    val CREATE = Value("create")
    val COPY = Value("copy")
    val MOVE = Value("move")
    val RENAME = Value("rename")
    val DELETE = Value("delete")
    val NAVIGATE = Value("navigate")
    val READ = Value("read")
    val WRITE = Value("write")
}

/**
 * File system utility functions and helpers.
 */
object VisorFileUtils {
    import VisorFileOperation._

    /**
     * Error message for file operation exception.
     * Exception stack trace and classes same for all errors in file operations.
     *
     * @param operation Operation to process error for.
     * @param fs Visor file system.
     * @param e Exception to process.
     * @param fileName File name of empty string if not specified.
     * @return HTML with error message.
     */
    def errorMessage(operation: VisorFileOperation, fs: VisorFileSystem, e: Exception, fileName: String = "") = {
        assert(operation != null)
        assert(e != null)

        def operationTitle = {
            operation match {
                case CREATE => <b>New folder creation failed.</b>
                case COPY => <b>Copy failed.</b>
                case MOVE => <b>Move failed.</b>
                case RENAME => <b>Rename failed.</b>
                case DELETE => <b>Delete failed.</b>
                case NAVIGATE => <b>Failed to navigate to a folder: {fileName}.</b>
                case READ => <b>Failed to read file.</b>
                case WRITE => <b>Failed to write file.</b>
            }
        }

        def operationDetail = {
            if (fs.available) {
                if (X.hasCause(e, classOf[AccessControlException])) {
                    val msg = escape(X.cause(e, classOf[AccessControlException]).getMessage)

                    <span>{if (msg.indexOf("Permission denied") < 0) msg else "Permission denied."}</span>
                }
                else if (X.hasCause(e, classOf[AccessDeniedException])) {
                    <span>Permission denied.</span>
                }
                else if (X.hasCause(e, classOf[ConnectException]))
                    <span>Visor lost connection to file system: {fs}.</span>
                else if (X.hasCause(e, classOf[GridGgfsInvalidHdfsVersionException])) {
                    <span>
                    Most likely HDFS version you are connecting to differs from local client version.<br/>
                    Check HDFS version and start GGFS node with '-h1' argument if you are connecting to HDFS v1.x.<br/>
                    For more information see:<br/>
                    Troubleshooting: http://help.example/troubleshooting<br/>
                    Documentation Center: http://help.example/documentation<br/>
                </span>
                }
                else if (X.hasCause(e, classOf[IOException])) {
                    if (X.hasCause(e,
                        classOf[FileNotFoundException],
                        classOf[NoSuchFileException],
                        classOf[GridGgfsFileNotFoundException]
                    ))
                        <span>File does not exist: <b>{fileName}</b>.</span>
                    else
                        <span>{escape(Option(X.cause(e, classOf[IOException]).getMessage).getOrElse(""))}</span>
                }
                else if (X.hasCause(e, classOf[URISyntaxException]))
                    <span>File name contains unsupported characters.</span>
                else if (e.isInstanceOf[InvalidPathException])
                    <span>{escape(e.getMessage)}</span>
                else
                    <span></span>
            }
            else
                <span>Visor lost connection to file system: {fs}.</span>
        }

        <html>
            {operationTitle}<br/>
            {operationDetail}
        </html>
    }

    /**
     * Check file system availability.
     *
     * @param fs Visor file system.
     * @return `True` if file system is available.
     */
    def checkAvailable(fs: VisorFileSystem): Boolean = {
        assert(fs != null)

        fs.available match {
            case true => true

            case false =>
                fs.protocol match {
                    case HDFS =>
                        VisorHadoopFileSystem.disconnect(fs.asInstanceOf[VisorHadoopFileSystem])

                    case GGFS =>
                        VisorGgfsFileSystem.disconnect(fs.asInstanceOf[VisorGgfsFileSystem])

                    case _ => // No-op.
                }

                false
        }
    }
}
