package org.renvano.visor.gui.tabs.data

/**
 * Caches selection notifier.
 */
trait VisorCachesSelector {
    /** */
    @volatile private[this] var lsnrs = Set.empty[VisorCachesSelectionListener]

    /**
     * Adds caches selection listener.
     *
     * @param lsn Caches selection listener to add.
     */
    final def addCachesSelectionListener(lsn: VisorCachesSelectionListener) {
        assert(lsn != null)

        lsnrs +=  lsn
    }

    /**
     * Removes caches selection listener.
     *
     * @param lsn Caches selection listener to remove.
     */
    final def removeCachesSelectionListener(lsn: VisorCachesSelectionListener) {
        assert(lsn != null)

        lsnrs -= lsn
    }

    /**
     * Notifies all listeners.
     *
     * @param evt Caches selection event.
     */
    final def fireCachesSelectionChanged(evt: VisorCachesSelectionEvent) {
        // Iterates the immutable set read at call time, so listeners added or removed during a
        // callback only affect later notifications.
        lsnrs.foreach(_.onCachesSelectionChange(evt))
    }
}
