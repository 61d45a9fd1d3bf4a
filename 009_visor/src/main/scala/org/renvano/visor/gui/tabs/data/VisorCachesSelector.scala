/*
 * Uses the same listener mechanism as the driver selector, but for cache-selection events.
 * Listeners are kept in a set, and each one receives the exact event passed to
 * fireCachesSelectionChanged.
 */
package org.renvano.visor.gui.tabs.data

/**
 * Trait for caches selection support.
 */
trait VisorCachesSelector {
    /**
     * Replaced wholesale on each change, so adding the same listener twice keeps one entry and
     * removing an absent one leaves the set unchanged.
     */
    @volatile private[this] var lsnrs = Set.empty[VisorCachesSelectionListener]

    /**
     * Adds given listener to caches selector. This method is no-op if `lsn` listener
     * is already added.
     *
     * @param lsn Listener to add.
     */
    final def addListener(lsn: VisorCachesSelectionListener) {
        assert(lsn != null)

        lsnrs = lsnrs + lsn
    }

    /**
     * Removes given listener from caches selector. This method is no-op is `lsn` listener
     * is not found.
     *
     * @param lsn Listener to remove.
     */
    final def removeListener(lsn: VisorCachesSelectionListener) {
        assert(lsn != null)

        lsnrs = lsnrs - lsn
    }

    /**
     * Notifies all listeners about caches selection event.
     *
     * @param evt Caches selection event.
     */
    final def fireCachesSelectionChanged(evt: VisorCachesSelectionEvent) {
        lsnrs.foreach(_.onChange(evt))
    }
}
