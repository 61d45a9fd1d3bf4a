/*
 * Holds task-session selection listeners and broadcasts each selection event to all of them, in no
 * set order.
 */
package org.renvano.visor.gui.tabs.compute

/**
 * Tasks sessions selector support.
 */
trait VisorTasksSessionsSelector {
    /**
     * Immutable set: each update swaps in a new set, so firing walks the set read at its start;
     * duplicate adds keep one entry.
     */
    @volatile private[this] var lsnrs = Set.empty[VisorTasksSessionsSelectionListener]

    /**
     * @param lsnr Listener to add.
     */
    final def addTasksSessionsSelectionListener(lsnr: VisorTasksSessionsSelectionListener) {
        assert(lsnr != null)

        lsnrs +=lsnr
    }

    /**
     * @param lsnr Listener to remove.
     */
    final def removeTasksSessionsSelectionListener(lsnr: VisorTasksSessionsSelectionListener) {
        assert(lsnr != null)

        lsnrs -= lsnr
    }

    /**
     * Notifies all listeners.
     *
     * @param evt Event
     */
    final def fireTasksSessionsSelectionChanged(evt: VisorTasksSessionsSelectionEvent) {
        for (lsnr <- lsnrs)
            lsnr.onTasksSessionsSelectionChange(evt)
    }
}
