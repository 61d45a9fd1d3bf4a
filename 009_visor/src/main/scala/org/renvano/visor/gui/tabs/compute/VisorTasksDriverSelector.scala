/*
 * Keeps a set of listeners and tells each one whether node selection or session selection drives
 * the tasks tab. The set is immutable and held in a volatile var, so firing walks the snapshot
 * current at the call.
 */
package org.renvano.visor.gui.tabs.compute

/**
 * Tasks driver selection dispatcher.
 */
trait VisorTasksDriverSelector {
    /** */
    @volatile private[this] var lsnrs = Set.empty[VisorTasksDriverSelectionListener]

    /**
     * Adds given listener to the driver selection notifications.
     *
     * @param lsnr Listener to add.
     */
    final def addDriverListener(lsnr: VisorTasksDriverSelectionListener) {
        assert(lsnr != null)

        // Adding a listener that is already present leaves the set unchanged, so it is still
        // notified only once.
        lsnrs +=lsnr
    }

    /**
     * Removes given listener from the driver selection notifications.
     *
     * @param lsnr Listener to remove.
     */
    final def removeDriverListener(lsnr: VisorTasksDriverSelectionListener) {
        assert(lsnr != null)

        lsnrs -= lsnr
    }

    /**
     * Notifies all listeners.
     *
     * @param isNodesSelectionDriver Indicates whether or not nodes selection is driver.
     */
    final def fireDriverChanged(isNodesSelectionDriver: Boolean) {
        // Listeners added or removed during this loop do not affect the set being iterated.
        lsnrs.foreach(_.onDriverChange(isNodesSelectionDriver))
    }
}
