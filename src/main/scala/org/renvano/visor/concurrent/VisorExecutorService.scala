/*
 * Wraps an ExecutorService so that Guava's ForwardingExecutorService passes every standard call to
 * it, and adds spawn for running a by-name block. The companion's apply builds the wrapper without
 * new.
 */
package org.renvano.visor.concurrent

import java.util.concurrent.{Future, ExecutorService}

import com.google.common.util.concurrent.ForwardingExecutorService
import org.renvano.grid.util.scala.impl

/**
 * Executor service that forwards all calls to the wrapped executor service.
 *
 * @param delegate Wrapper core executor service into this one.
 */
class VisorExecutorService(protected val delegate: ExecutorService) extends ForwardingExecutorService {
    // Construction fails with an AssertionError on a null delegate, because every forwarded call
    // goes through it.
    assert(delegate != null)

        /**
     * Submit function for execution.
     *
     * @param f Function to execute.
     */
    def spawn(f: () => Unit)(implicit d: DummyImplicit): Future[_] = spawn(f())

    /**
     * Submit function for execution.
     *
     * @param f Function to execute.
     */
    def spawn(f: => Unit): Future[_] =
        // The block f runs only when the pool runs the task. The returned Future yields null on
        // success and carries any exception f throws.
        delegate.submit(new Runnable { @impl def run() { f } })
}

/**
 * Companion object.
 */
object VisorExecutorService {
     /**
      * Factory function.
      *
      * @param delegate Wrapper core executor service into this one.
      * @return Wrapper executor service.
      */
     def apply(delegate: ExecutorService) = new VisorExecutorService(delegate)
}
