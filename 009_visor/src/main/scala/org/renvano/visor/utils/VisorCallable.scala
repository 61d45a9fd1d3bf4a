/*
 * Turns a body method, or any zero-argument closure via the implicit conversion, into a Callable
 * whose call boxes the result as AnyRef.
 */
package org.renvano.visor.utils

import scala.actors.threadpool.Callable

import org.renvano.grid.util.scala.impl

 /**
 * Functional adapter for Callable.
 */
abstract class VisorCallable extends Callable {
    @impl def call(): AnyRef = {
        try
            body().asInstanceOf[AnyRef]
        catch {
            case e: Throwable =>
                VisorDebug.printStackTrace(e)

                // The same Throwable is rethrown after VisorDebug sees it, so callers still get
                // the failure.
                throw e
        }
    }

    /**
     * Body of the callable.
     */
    def body(): Any
}

/**
 * Companion object.
 */
object VisorCallable {
    /**
     * Implicit converter from closure to callable.
     *
     * @param c Closure to convert to callable.
     */
    implicit def toVisorCallable(c: () => Any): VisorCallable = {
        new VisorCallable {
            def body(): Any = {
                c()
            }
        }
    }
}
