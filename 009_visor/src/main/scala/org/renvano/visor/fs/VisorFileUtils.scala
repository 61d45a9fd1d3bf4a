/*
 * Names the file manager's operations as a Scala Enumeration and builds HTML-marked failure text
 * for them. errorMessage combines a bold headline for the operation with a detail line taken from
 * the exception chain.
 */
package org.renvano.visor.fs

import org.renvano.grid.typedef.X

import java.io._

import org.apache.hadoop.security._

import VisorFileOperation._

/**
 * Enumeration of all the file managers operations.
 */
object VisorFileOperation extends Enumeration {
    type VisorFileOperation = Value

    val CREATE = Value("create")
    val COPY = Value("copy")
    val MOVE = Value("move")
    val RENAME = Value("rename")
    val DELETE = Value("delete")
}

/**
 * File utils functions.
 */
object VisorFileUtils {
    /**
     * Returns descriptive text of given side-effect exception.
     *
     * @param operation Operation were exception was thrown.
     * @param fs `VisorFileSystem`, relative to which exception was thrown.
     * @param e Exception.
     */
    def errorMessage(operation: VisorFileOperation, fs: VisorFileSystem, e: Exception): String = {
        assert(operation != null)
        assert(e != null)

        // The match covers all five values; a value outside them would raise a MatchError.
        var s = operation match {
            case CREATE => "<b>New folder creation failed.</b>"
            case COPY => "<b>Copy failed.</b>"
            case MOVE => "<b>Move failed.</b>"
            case RENAME => "<b>Rename failed.</b>"
            case DELETE => "<b>Delete failed.</b>"
        }

        s += {
            // Access-control causes are checked first, so they win over IOException when the chain
            // holds both.
            if (X.hasCause(e, classOf[AccessControlException])) {
                val msg = X.cause(e, classOf[AccessControlException]).getMessage

                // A message that already mentions permission is replaced by the short fixed text,
                // and any other message is shown as is.
                if (msg.indexOf("Permission denied") < 0) "<br>" + msg else "<br>Permission denied."
            }
            else if (X.hasCause(e, classOf[IOException])) {
                // This test looks only at the top exception, not at its causes.
                if (operation == COPY && e.isInstanceOf[FileNotFoundException])
                    "<br>Permission denied."
                else
                    "<br>" + X.cause(e, classOf[IOException]).getMessage
            }
            else ""
        }

        s
    }
}
