package org.renvano.visor.utils

import org.renvano.grid.util.scala.impl
import java.util.concurrent.{Callable => JavaCallable}

/**
 * Basic Callable adapter.
 */
abstract class VisorCallable extends JavaCallable[Object] {
    /**
     * Actual body of the function.
     */
    def body(): Any

    @impl def call(): Object = {
        try {
            body().asInstanceOf[Object]
        }
        catch {
            // The failure is logged here, then rethrown so the caller still sees it.
            case e: Throwable =>
                VisorDebug.printStackTrace(e)

                throw e
        }
    }
}

/**
 * Companion object.
 */
object VisorCallable {
    /**
     * Implicit converter from function to Callable.
     *
     * @param c Function to convert.
     * @return Callable
     */
    implicit def toVisorCallable(c: () => Any): VisorCallable = {
        new VisorCallable() {
            // Body returns c's result, so call yields it.
            override def body(): Any = {
                c()
            }
        }
    }
}
