package org.renvano.visor.utils

import org.renvano.grid.util.scala.impl

/**
 * Wrapper around code block that prints all exceptions in debug mode and rethrows them.
 */
abstract class VisorRunnable extends java.lang.Runnable {
    @impl def run() {
        try {
            body()
        }
        catch {
            case e: Throwable =>
                VisorDebug.printStackTrace(e)

                // The exception is rethrown so the caller still sees the failure; printing happens
                // only in debug mode.
                throw e
        }
    }

    /** Code to run. */
    def body()
}

object VisorRunnable {
    /**
     *
     * @param c Callback to wrap.
     */
    implicit def toVisorRunnable(c: () => Unit) = {
        new VisorRunnable() {
            def body() = c()
        }
    }
}
