/*
 * Runs one Runnable on a named thread and catches every failure, printing a debug stack trace and
 * logging an error, so nothing propagates out of run.
 */
package org.renvano.visor.concurrent

import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.utils.VisorDebug

/**
 * Basic thread with tracing and error logging of all runnable exceptions.
 *
 * @param name Thread name.
 * @param r Runnable to execute.
 */
class VisorThread(name: String, r: Runnable) extends Thread(name) {
    assert(r != null)

    override def run() {
        try {
            r.run()
        }
        catch {
            // Catching the exception clears the interrupt flag, so it is set again for any code
            // that checks it afterwards.
            case ignore: InterruptedException => interrupt()
            case e: Throwable =>
                VisorDebug.printStackTrace(e)

                VisorLogger.omg("Unhandled exception caught.", e)
        }
    }
}
