/*
 * Runs a task on a named thread so that no exception escapes run: an InterruptedException restores
 * the thread's interrupt flag, and any other Throwable is printed and logged.
 */
package org.renvano.visor.concurrent

import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.utils.VisorDebug

/**
 * Special Visor-specific thread that catches all exceptions in `#run` method.
 *
 * @param name Thread name.
 * @param r Runnable.
 */
class VisorThread(name: String, r: Runnable) extends Thread(name) {
    assert(r != null)

    override def run() {
        try {
            r.run()
        }
        catch {
            case ignored: InterruptedException => interrupt()

            case e: Throwable =>
                VisorDebug.printStackTrace(e)

                VisorLogger.omg("Unhandled exception caught.", e)
        }
    }
}
