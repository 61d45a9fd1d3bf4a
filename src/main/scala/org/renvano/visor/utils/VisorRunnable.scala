/*
 * Wraps code as a Runnable, logging any failure's stack trace before rethrowing it; the
 * companion's implicit lets a no-argument closure be passed where a Runnable is expected.
 */
package org.renvano.visor.utils

import org.renvano.grid.util.scala.impl

/**
 * Scala `Runnable` adapter for Java.
 */
abstract class VisorRunnable extends Runnable {
    /**
     * Method where runnable body should be implemented.
     */
    def body()

    @impl def run() {
        try
            body()
        catch {
            case e: Throwable ⇒
                VisorDebug.printStackTrace(e)

                // Rethrowing keeps the failure visible to whatever runs this Runnable.
                throw e
        }
    }
}

/**
 * Companion object.
 */
object VisorRunnable {
    /** Implicit converter from closure to `Runnable` adapter . */
    implicit def toVisorRunnable(c: () => Unit) = new VisorRunnable { def body() { c() } }
}
