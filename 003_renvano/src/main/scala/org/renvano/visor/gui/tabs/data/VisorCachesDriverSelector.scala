package org.renvano.visor.gui.tabs.data

/**
 * Caches driver selection notifier.
 */
trait VisorCachesDriverSelector {
    /** */
    @volatile var lsnrs = Set.empty[VisorCachesDriverSelectionListener]

    /**
     * Adds caches driver selection listener.
     *
     * @param lsn Caches driver selection listener to add.
     */
    final def addCachesDriverSelectionListener(lsn: VisorCachesDriverSelectionListener) {
        assert(lsn != null)

        // Set semantics: registering the same listener twice keeps one entry.
        lsnrs +=  lsn
    }

    /**
     * Removes caches driver selection listener.
     *
     * @param lsn Caches driver selection listener to remove.
     */
    final def removeCachesDriverSelectionListener(lsn: VisorCachesDriverSelectionListener) {
        assert(lsn != null)

        lsnrs -= lsn
    }

    /**
     * Notifies all listeners.
     */
    final def fireDriverChanged(nodesDriver: Boolean) {
        // Iterates the set read at call time. A true argument means nodes drive the selection;
        // false means caches drive it.
        lsnrs.foreach(_.onDriverChange(nodesDriver))
    }
}

/**
 * Caches driver selection listener.
 */
trait VisorCachesDriverSelectionListener {
    /**
     * Callback for selection driver changes.
     *
     * @param nodesDriver Whether nodes are the selection driver.
     */
    def onDriverChange(nodesDriver: Boolean)
}
