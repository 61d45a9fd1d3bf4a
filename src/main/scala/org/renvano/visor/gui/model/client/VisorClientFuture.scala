/*
 * Wraps a client future for a named Visor task so that each fetch traces the time since
 * construction and client timeouts surface as IgniteFutureTimeoutCheckedException. Blocking
 * callers use get, while listen fetches the finished result on a spawned thread and routes a
 * failed VisorEither to the failure callback.
 */
package org.renvano.visor.gui.model.client

import java.util.concurrent.TimeUnit._

import org.apache.ignite.internal.IgniteFutureTimeoutCheckedException
import org.apache.ignite.internal.client.{GridClientFuture, GridClientFutureListener, GridClientFutureTimeoutException}
import org.renvano.visor.gui.model.VisorFuture
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.utils.VisorDebug
import org.apache.ignite.internal.visor.VisorEither

import org.apache.ignite.internal.util.scala.impl

/**
 * Future for Visor Client task execution.
 *
 * @param fut Grid future for Visor Client task execution.
 * @param taskName Task name.
 */
case class VisorClientFuture[T](
    fut: GridClientFuture[T],
    taskName: String) extends VisorFuture[T] {
    assert(fut != null)

    /** Start time. */
    private val start = System.currentTimeMillis

    @impl def get(timeout: Long): T = {
        try {
            val res = fut.get(timeout, MILLISECONDS)

            VisorDebug.trace(s"Task finished: $taskName", start)

            res
        }
        catch {
            case e: Throwable =>
                VisorDebug.trace(s"Task failed: $taskName", start, e)

                e match {
                    // Only client timeouts are rewrapped, keeping their message and cause, and
                    // other throwables are rethrown unchanged.
                    case e: GridClientFutureTimeoutException => throw new IgniteFutureTimeoutCheckedException(e.getMessage, e.getCause)

                    case _ => throw e
                }
        }
    }

    @impl def listen(success: (T) => Unit, failure: (Throwable) => Unit) {
        fut.listen(new GridClientFutureListener[T] {
            def onDone(fut: GridClientFuture[T]) {
                // Result is handled on a separate thread, a task may return an exception as its result.
                spawn("onDoneClientFuture", {
                    try {
                        // The future is already done here, so the one-millisecond wait just
                        // collects the stored result and logs its trace.
                        get(1) match {
                            case res: VisorEither[_] if res.failed =>
                                val e = res.getError

                                VisorDebug.trace(s"Task finished: $taskName, but return exception as a result", start, e)

                                failure(e)

                            case res => success(res)
                        }
                    }
                    catch {
                        // Also catches exceptions thrown by the success callback itself.
                        case e: Throwable => failure(e)
                    }
                })
            }
        })
    }
}
