/*
 * Wraps a Runnable body so that any throwable is printed through VisorDebug and then rethrown, and
 * converts a plain Scala function wherever such a Runnable is expected.
 */
package org.renvano.visor.utils

import org.renvano.grid.util.scala.impl

/**
 * Visor GUI `Runnable` shell.
 */
object VisorRunnable {
    implicit def toVisorRunnable(c: () => Unit): VisorRunnable = {
        new VisorRunnable {
            def body() {
                c()
            }
        }
    }
}

abstract class VisorRunnable extends Runnable {
    @impl def run() {
        try {
            body()
        }
        catch {
            case e: Throwable =>
                VisorDebug.printStackTrace(e)

                throw e
        }
    }

    def body()
}
