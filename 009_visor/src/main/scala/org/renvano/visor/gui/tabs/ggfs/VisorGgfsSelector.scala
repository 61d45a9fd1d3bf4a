/*
 * Keeps a set of selection listeners and passes every fired event to each of them. The set is
 * immutable and reassigned on each change. So a listener added twice is kept once, and removing
 * one that is absent does nothing.
 */
package org.renvano.visor.gui.tabs.ggfs

/**
 * Visor GGFS selector.
 */
trait VisorGgfsSelector {
    /** Set of listeners. */
    var lsnrs = Set.empty[VisorGgfsSelectionListener]

    /**
     * Add selection listener.
     *
     * @param lsn Selection listener to add.
     */
    def addListener(lsn: VisorGgfsSelectionListener) {
        assert(lsn != null)

        lsnrs += lsn
    }

    /**
     * Remove selection changes listener.
     *
     * @param lsn Selection listener to remove.
     */
    def removeListener(lsn: VisorGgfsSelectionListener) {
        assert(lsn != null)

        lsnrs -= lsn
    }

    /**
     * Fires file systems changed event to all listeners.
     *
     * @param evt Event.
     */
    def fireFileSystemsChanged(evt: VisorGgfsSelectionEvent) {
        // The loop walks the set as it was when the loop began, so listeners added or removed
        // inside onChange do not change this round of delivery.
        for (listener <- lsnrs)
            listener.onChange(evt)
    }
}
