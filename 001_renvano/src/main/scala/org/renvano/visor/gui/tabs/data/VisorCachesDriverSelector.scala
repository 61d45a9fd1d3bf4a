/*
 * Tells every registered listener whether node selection or cache selection currently drives the
 * other. Each add or remove swaps in a new immutable set held in a volatile field. A notification
 * therefore walks the set as it was when the call began.
 */
package org.renvano.visor.gui.tabs.data

/**
 * Interface definition for caches driver selector.
 */
trait VisorCachesDriverSelector {
    /** Concurrent set of driver selection listeners. */
    @volatile var lsnrs = Set.empty[VisorCachesDriverSelectionListener]

    /**
     * Registers new cache driver selection listener.
     *
     * @param lsn New cache driver selection listener.
     */
    final def addCachesDriverSelectionListener(lsn: VisorCachesDriverSelectionListener) {
        assert(lsn != null)

        // Being a Set, a listener added twice is stored once, so it is notified once and a single
        // remove drops it.
        lsnrs += lsn
    }

    /**
     * Removes cache driver selection listener.
     *
     * @param lsn Cache driver selection listener.
     */
    final def removeCachesDriverSelectionListener(lsn: VisorCachesDriverSelectionListener) {
        assert(lsn != null)

        lsnrs -= lsn
    }

    /**
     * Notifies all listeners about driver changes.
     *
     * @param nodesDriver `True` if nodes selection is driver.
     */
    final def fireDriverChanged(nodesDriver: Boolean) {
        // A listener added or removed during this loop does not change the set being walked.
        lsnrs.foreach(_.onDriverChange(nodesDriver))
    }
}

/**
 * Caches driver selection listener.
 */
trait VisorCachesDriverSelectionListener {
    /**
     * Called when driver changed.
     *
     * @param nodesDriver `True` if nodes selection is driver.
     */
    def onDriverChange(nodesDriver: Boolean)
}
