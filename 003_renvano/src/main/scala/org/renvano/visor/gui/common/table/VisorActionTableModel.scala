/*
 * Tracks the outcome of actions run for each row of a table and runs them on a shared pool of ten
 * threads. The counters are atomic, so pool threads can update them while the UI reads them. The
 * pending count is derived as rows minus finished, failed and unsupported; for example, 12 rows
 * with 7 ok and 2 failed leaves 3 pending. Calling stop() ends the pool for good.
 */
package org.renvano.visor.gui.common.table

import javax.swing.table._
import java.util.concurrent._
import java.util.concurrent.atomic._

/**
 * Table model supporting action cells.
 */
trait VisorActionTableModel extends AbstractTableModel with VisorTableModel {
    /** Thread pool to run actions in. */
    protected[this] val pool = Executors.newFixedThreadPool(10)

    /** Rows count. */
    protected[this] def cnt: Int = getRowCount

    /** Count of finished actions. */
    protected[this] val okCnt = new AtomicInteger()

    /** Count of failed actions. */
    protected[this] val failCnt = new AtomicInteger()

    /**
     * @return Count of finished actions.
     */
    def okCount() = okCnt.get()

    /**
     * @return Count of actions with failures.
     */
    def failCount() = failCnt.get()

    /**
     * @return Count of actions that are not supported on node.
     */
    def unsupportedCount() = 0

    /**
     * @return Count of actions that are not finished yet.
     */
    def pendingCount() = cnt - okCount() - failCount() - unsupportedCount()

    /**
     * Start all actions in the model.
     */
    def start()

    /**
     * Stop execution.
     */
    def stop() {
        // shutdownNow interrupts running tasks and drops queued ones, and the executor then
        // rejects further submissions, so start cannot run again after stop.
        pool.shutdownNow
    }
}
