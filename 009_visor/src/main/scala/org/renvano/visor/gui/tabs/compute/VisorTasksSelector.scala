/*
 * Keeps a set of task-selection listeners and passes each selection event to every one of them.
 * The set is immutable and replaced whenever a listener is added or removed.
 */
package org.renvano.visor.gui.tabs.compute

/**
 * Tasks selector.
 */
trait VisorTasksSelector {
    /** Visor tasks selection listeners. */
    @volatile var lsnrs = Set.empty[VisorTasksSelectionListener]

    /**
     * Adds tasks selection listeners.
     *
     * @param lsnr Listener to add.
     */
    final def addTasksSelectionListener(lsnr: VisorTasksSelectionListener) {
        assert(lsnr != null)

        // Being a Set, adding the same listener twice still notifies it once.
        lsnrs += lsnr
    }

    /**
     * Removes tasks selection listeners.
     *
     * @param lsnr Listener to remove.
     */
    final def removeTasksSelectionListener(lsnr: VisorTasksSelectionListener) {
        assert(lsnr != null)

        // Removing an unregistered listener leaves the set unchanged.
        lsnrs -= lsnr
    }

    /**
     * Fires tasks selection event to all listeners.
     *
     * @param evt Event to fire.
     */
    final def fireTasksSelectionChanged(evt: VisorTasksSelectionEvent) {
        // Iterates the set read at call time, in no fixed order.
        lsnrs.foreach(_.onTasksSelectionChange(evt))
    }
}
