/*
 * Keeps a set of driver-selection listeners and broadcasts a boolean nodes-driver flag to them.
 * Listeners are registered and unregistered with addListener and removeListener, and
 * fireDriverChanged calls onDriverChange on each one with the same flag.
 */
package org.renvano.visor.gui.tabs.data

/**
 * Trait for caches driver selection support.
 */
trait VisorCachesDriverSelector {
    /**
     * An immutable set held in a volatile var: each add or remove swaps in a whole new set, so a
     * notification iterates only the snapshot it read.
     */
    @volatile var lsnrs = Set.empty[VisorCachesDriverSelectionListener]

    /**
     * Adds given listener to caches selector. This method is no-op if `lsn` listener
     * is already added.
     *
     * @param lsn Listener to add.
     */
    final def addListener(lsn: VisorCachesDriverSelectionListener) {
        assert(lsn != null)

        lsnrs = lsnrs + lsn
    }

    /**
     * Removes given listener from caches selector. This method is no-op is `lsn` listener
     * is not found.
     *
     * @param lsn Listener to remove.
     */
    final def removeListener(lsn: VisorCachesDriverSelectionListener) {
        assert(lsn != null)

        lsnrs = lsnrs - lsn
    }

    /**
     * Notifies all listeners about driver selection.
     *
     * @param nodesDriver Nodes driver flag passed to listeners.
     */
    final def fireDriverChanged(nodesDriver: Boolean) {
        lsnrs.foreach(_.onDriverChange(nodesDriver))
    }
}
