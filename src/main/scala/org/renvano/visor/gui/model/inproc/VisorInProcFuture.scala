/*
 * Wraps an Ignite internal future for in-process mode and traces how long its task took. listen
 * hands completion to spawn, which reads the finished result and sends a failed VisorEither or any
 * thrown error to the failure callback.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.visor.gui.VisorGuiUtils._

import java.util.concurrent.TimeUnit
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.lang.IgniteInClosure
import org.apache.ignite.internal.IgniteInternalFuture
import org.apache.ignite.internal.visor.VisorEither
import org.renvano.visor.gui.model.VisorFuture
import org.renvano.visor.utils.VisorDebug

/**
 * Future wrapper for in-process mode.
 *
 * @param fut Concrete future.
 * @param taskName Task name.
 * @tparam T Type of the future result.
 */
case class VisorInProcFuture[T](fut: IgniteInternalFuture[T], taskName: String) extends VisorFuture[T] {
    assert(fut != null)

    /**
     * Set when the wrapper is built, so traced durations include any time before get or listen is
     * called.
     */
    private val start = System.currentTimeMillis()

    @impl def get(timeout: Long) =
        try {
            // Waits up to timeout milliseconds; any failure, a timeout included, is traced and
            // rethrown unchanged.
            val res = fut.get(timeout, TimeUnit.MILLISECONDS).asInstanceOf[T]

            VisorDebug.trace(s"Task finished: $taskName", start)

            res
        }
        catch {
            case e: Throwable =>
                VisorDebug.trace(s"Task failed: $taskName", start, e)

                throw e
        }

    @impl def listen(success: (T) => Unit, failure: (Throwable) => Unit) {
        fut.listen(new IgniteInClosure[IgniteInternalFuture[T]] {
            def apply(e: IgniteInternalFuture[T]) {
                spawn("onDoneInProcFuture", {
                    try {
                        // The listener runs only after completion, so a 1 ms timeout just reads
                        // the finished result.
                        get(1) match {
                            // Case when task return VisorEither as result.
                            case res: VisorEither[_] if res.failed =>
                                VisorDebug.trace(s"Task finished: $taskName, but return exception as a result"
                                    , start, res.getError)

                                failure(res.getError)

                            case res =>
                                success(res)
                        }
                    }
                    catch {
                        // Also catches errors thrown by the success callback itself.
                        case e: Throwable => failure(e)
                    }
                })
            }
        })
    }
}
