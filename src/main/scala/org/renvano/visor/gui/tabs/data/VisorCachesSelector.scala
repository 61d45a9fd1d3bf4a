/*
 * Holds the cache selection listeners and passes each selection event to all of them. Add and
 * remove replace the immutable set in a volatile field, and a listener added twice is kept once.
 */
package org.renvano.visor.gui.tabs.data

/**
 * Interface definition for caches selector.
 */
trait VisorCachesSelector {
    /** Concurrent set of selection listeners. */
    @volatile private[this] var lsnrs = Set.empty[VisorCachesSelectionListener]

    /**
     * Registers new cache selection listener.
     *
     * @param lsn New cache selection listener.
     */
    final def addCachesSelectionListener(lsn: VisorCachesSelectionListener) {
        assert(lsn != null)

        lsnrs += lsn
    }

    /**
     * Removes cache selection listener.
     *
     * @param lsn Cache selection listener.
     */
    final def removeCachesSelectionListener(lsn: VisorCachesSelectionListener) {
        assert(lsn != null)

        lsnrs -= lsn
    }

    /**
     * Notifies all listeners about selection changes.
     *
     * @param evt Caches selection event.
     */
    final def fireCachesSelectionChanged(evt: VisorCachesSelectionEvent) {
        // Every listener gets the same event object; the Set promises no particular order, so it
        // may differ from the order of registration.
        lsnrs.foreach(_.onCachesSelectionChange(evt))
    }
}
