package org.renvano.visor.gui.model

/**
 * Future for Visor GUI.
 */
trait VisorFuture[+T] {
    /**
     * Synchronously gets the result of asynchronous operation represented by this future.
     * This method blocks if result is not available.
     *
     * @return Result.
     */
    def get: T

    /**
     * Asynchronously listens for completion of asynchronous operation represented by this future.
     * This method will not block and will return immediately.
     *
     * @param success Closure that will be called if asynchronous operation succeeded.
     * @param failure Closure that will be called if asynchronous operation failed.
     */
    def listen(success: (T) => Unit, failure: (Exception) => Unit = (x: Exception) => {})
}
