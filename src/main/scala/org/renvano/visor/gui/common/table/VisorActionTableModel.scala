/*
 * A table model mixin that runs row actions on a fixed pool of ten threads named by threadName(),
 * and counts finished actions in atomic counters that the pool threads can update. The pending
 * count is the row count minus the successful, failed and unsupported counts. For example, 10 rows
 * with 6 successful and 1 failed leaves 3 pending. Subclasses define start().
 */
package org.renvano.visor.gui.common.table

import java.util.concurrent.atomic._
import javax.swing.table._

import org.renvano.visor.concurrent.VisorExecutors

/**
 * Abstract action table model.
 */
trait VisorActionTableModel extends AbstractTableModel with VisorTableModel {
    /** Thread name. */
    protected def threadName(): String

    /** Pool to asynchronously execute actions. */
    protected[this] val pool = VisorExecutors.newFixedThreadPool(10, threadName)

    /** Model row count. */
    protected[this] def cnt = getRowCount

    /** Count of actions that successfully completed. */
    protected[this] val okCnt = new AtomicInteger()

    /** Count of actions that were failed to complete. */
    protected[this] val failCnt = new AtomicInteger()

    /**
     * @return Count of actions that successfully completed.
     */
    def okCount() = okCnt.get()

    /**
     * @return Count of actions that were failed to complete.
     */
    def failCount() = failCnt.get()

    /**
     * Counts one more action that successfully completed.
     */
    def succeed() {
        okCnt.incrementAndGet()
    }

    /**
     * Counts one more action that failed to complete.
     */
    def failed() {
        failCnt.incrementAndGet()
    }

    /**
     * @return Count of actions that are not supported.
     */
    def unsupportedCount() = 0

    /**
     * @return Count of actions that are not completed yet.
     */
    def pendingCount(): Int = cnt - okCount() - failCount() - unsupportedCount()

    /**
     * Starts to execute actions.
     */
    def start()

    /**
     * Stops to execute actions.
     */
    def stop() {
        // shutdownNow interrupts running actions and drops queued ones, and a shut-down executor
        // takes no new tasks, so this model cannot run actions again.
        pool.shutdownNow()
    }
}
