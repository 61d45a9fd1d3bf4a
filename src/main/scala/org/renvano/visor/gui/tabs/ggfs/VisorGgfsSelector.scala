package org.renvano.visor.gui.tabs.ggfs

/**
 * Interface for GGFS Selectors.
 */
trait VisorGgfsSelector {
    /**
     * Immutable set, so adding a listener twice keeps one entry.
     */
    @volatile var lsnrs = Set.empty[VisorGgfsSelectionListener]

    /**
     * Adds given GGFS selection listener.
     */
    final def addListener(lsn: VisorGgfsSelectionListener) {
        assert(lsn != null)

        lsnrs += lsn
    }

    /**
     * Removes given GGFS selection listener.
     */
    final def removeListener(lsn: VisorGgfsSelectionListener) {
        assert(lsn != null)

        lsnrs -= lsn
    }

    /**
     * Notifies all GGFS selection listeners.
     */
    final def fireFileSystemsChanged(evt: VisorGgfsSelectionEvent) {
        // Iterates the set read at call time, so listeners added or removed during notification
        // apply next time.
        lsnrs foreach(_.onGgfsSelectionChange(evt))
    }
}
