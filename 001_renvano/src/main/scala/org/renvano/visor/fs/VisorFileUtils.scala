/*
 * Defines the operations a file action can fail in and turns such failures into short HTML
 * messages for display. errorMessage starts from a bold heading for the operation and appends at
 * most one detail line. That detail is picked by checking the exception's cause chain in a fixed
 * priority order. checkAvailable probes a file system and, once it stops answering, disconnects
 * HDFS or GGFS instances through their companion objects before reporting false.
 */
package org.renvano.visor.fs

import org.renvano.grid.GridException
import org.renvano.grid.ggfs.GridGgfsInvalidHdfsVersionException
import org.apache.hadoop.security.AccessControlException
import org.renvano.grid.typedef.X
import org.renvano.visor.fs.hadoop.{VisorHadoopFileSystem, VisorGgfsFileSystem}

import scala.xml.Utility._

import java.io.IOException
import java.net.{ConnectException, URISyntaxException}
import java.nio.file.{AccessDeniedException, InvalidPathException}

/**
  * Various file management operations.
  */
object VisorFileOperation extends Enumeration {
    type VisorFileOperation = Value

    /** `Create a folder` operation. */
    val CREATE = Value("create")

    /** `Copy a file` operation. */
    val COPY = Value("copy")

    /** `Move a file` operation. */
    val MOVE = Value("move")

    /** `Rename a file` operation. */
    val RENAME = Value("rename")

    /** `Delete a file` operation. */
    val DELETE = Value("delete")

    /** `Navigate to some folder` operation. */
    val NAVIGATE = Value("navigate")
}

/**
 * File operations various utils.
 */
object VisorFileUtils {
    import org.renvano.visor.fs.VisorFileOperation._

    /**
     * Creates error message for given file operation, filesystem and exception.
     *
     * @param operation Operation.
     * @param fs Visor file system.
     * @param e Exception.
     * @param fileName File name, optional.
     * @return Error message.
     */
    def errorMessage(
        operation: VisorFileOperation,
        fs: VisorFileSystem,
        e: Exception,
        fileName: String = ""
    ): String = {
        // fs has no assert but is read through fs.available below, so it must also be non-null.
        assert(operation != null)
        assert(e != null)

        // The match covers all six values, so no MatchError is possible. fileName appears only in
        // the NAVIGATE heading, which is why an empty default does no harm for the other
        // operations.
        val msg = operation match {
            case CREATE => "<b>New folder creation failed.</b>"
            case COPY => "<b>Copy failed.</b>"
            case MOVE => "<b>Move failed.</b>"
            case RENAME => "<b>Rename failed.</b>"
            case DELETE => "<b>Delete failed.</b>"
            case NAVIGATE => "<b>Failed to navigate to a folder: " + escape(fileName) + ".</b>"
        }

        // The first matching check wins, so order matters. A lost connection is reported before
        // any cause is examined, and an IOException wrapping a GridException shows the
        // GridException's message. fs.available probes the root, so building a message can itself
        // touch storage. When nothing matches, only the heading is returned.
        msg + (if (!fs.available)
            "<br>Visor lost connection to file system: " + fs + "."
        else if (X.hasCause(e, classOf[AccessControlException])) {
            // Cause messages are escaped with scala.xml.Utility.escape because the result is HTML.
            // This local msg shadows the heading of the same name.
            val msg = escape(X.cause(e, classOf[AccessControlException]).getMessage)

            // Any message containing "Permission denied" is reduced to the generic text; other
            // messages are shown in full.
            if (msg.indexOf("Permission denied") >= 0)
                "<br>Permission denied."
            else
                "<br>" + msg
        }
        else if (X.hasCause(e, classOf[AccessDeniedException]))
            "<br>Permission denied."
        else if (X.hasCause(e, classOf[ConnectException]))
            "<br>Visor lost connection to file system: " + fs + "."
        else if (X.hasCause(e, classOf[GridGgfsInvalidHdfsVersionException]))
            "<br>For more information see:" +
                "<br>Troubleshooting: http://help.example/troubleshooting" +
                "<br>Documentation Center: http://help.example/documentation"
        else if (X.hasCause(e, classOf[IOException]))
            if (X.hasCause(e, classOf[GridException]))
                "<br>" + escape(X.cause(e, classOf[GridException]).getMessage)
            else
                "<br>" + escape(Option(X.cause(e, classOf[IOException]).getMessage).getOrElse(""))
        else if (X.hasCause(e, classOf[URISyntaxException]))
            "<br>File name contains unsupported characters."
        else if (e.isInstanceOf[InvalidPathException])
            "<br>" + escape(e.getMessage)
        else "")
    }

    /**
     * Checks file system availability and disconnect if not available.
     *
     * @param fs Visor file system to check.
     * @return `True` if file system available or `false` otherwise.
     */
    def checkAvailable(fs: VisorFileSystem): Boolean = {
        assert(fs != null)

        // Availability is read once, so the branch and the returned value agree even if the
        // connection changes meanwhile.
        val available = fs.available

        if (available)
            true
        else {
            // Close file system connection on error.
            fs.protocol match {
                // The casts rely on an HDFS or GGFS protocol always coming from the matching
                // concrete class; otherwise a ClassCastException is thrown.
                case VisorFileProtocol.HDFS => VisorHadoopFileSystem.disconnect(fs.asInstanceOf[VisorHadoopFileSystem])
                case VisorFileProtocol.GGFS => VisorGgfsFileSystem.disconnect(fs.asInstanceOf[VisorGgfsFileSystem])
                // File systems with other protocols are left open, yet still reported as
                // unavailable.
                case _ =>
            }

            false
        }
    }
}
