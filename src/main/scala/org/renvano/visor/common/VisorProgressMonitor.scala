package org.renvano.visor.common

/**
 * Progress of a long operation (file copy, delete, search): the operation reports its total work,
 * description, steps and done state, and asks whether the user cancelled it or must confirm items.
 * `VisorProgressMonitorDialog` shows it; a monitor also works without any window.
 */
trait VisorProgressMonitor {
    /** Cancelled by the user. */
    @volatile private var canceled = false

    /** Operation failed. */
    @volatile private var failed = false

    /** Cancels the operation: it stops at its next check of `isCanceled`. */
    def cancel() {
        canceled = true
    }

    /** Whether the operation was cancelled. */
    def isCanceled = canceled

    /** Marks the operation as failed. */
    def fail() {
        failed = true
    }

    /** Whether the operation failed. */
    def isFailed = failed

    /**
     * Total work of the operation.
     *
     * @param totalWork Number of steps; 1 or less when unknown.
     */
    def onTotal(totalWork: Int) {
        // No-op: a window shows it.
    }

    /**
     * Current step description.
     *
     * @param desc Description.
     */
    def onDescription(desc: String)

    /**
     * Work done since the last call.
     *
     * @param step Number of steps.
     */
    def onStep(step: Int)

    /**
     * Work done so far.
     *
     * @param work Number of steps.
     */
    def onWork(work: Int)

    /**
     * Asks to confirm an action on items (e.g. overwrite).
     *
     * @param items Items to confirm.
     * @return Answer code of the confirmation.
     */
    def onConfirm(items: Seq[Any]): Int

    /** Operation done. */
    def onDone()
}
