package org.renvano.visor.gui

import java.io.{PrintWriter, StringWriter}

object VisorExceptionUtils {
    /**
     * Gets stack trace for error message.
     *
     * @param throwable Error.
     */
    def stackTrace(throwable: Throwable): String = {
        val buf = new StringWriter()

        // Prints the full trace, including any cause chain, into the in-memory buffer.
        throwable.printStackTrace(new PrintWriter(buf, true))

        buf.getBuffer.toString
    }
}
