/*
 * Lets a component announce whether caches are now driven by node selection, by keeping a set of
 * listeners and calling each one on fireDriverChanged.
 */
package org.renvano.visor.gui.tabs.data

trait VisorCachesDriverSelector {
    /**
     * This is an immutable set that is replaced on each add or remove, so duplicates collapse and
     * each firing iterates a snapshot.
     */
    @volatile var lsnrs = Set.empty[VisorCachesDriverSelectionListener]

    final def addCachesDriverSelectionListener(lsn: VisorCachesDriverSelectionListener) {
        assert(lsn != null)

        lsnrs += lsn
    }

    final def removeCachesDriverSelectionListener(lsn: VisorCachesDriverSelectionListener) {
        assert(lsn != null)

        lsnrs -= lsn
    }

    final def fireDriverChanged(nodesDriver: Boolean) {
        lsnrs.foreach(_.onDriverChange(nodesDriver))
    }
}

trait VisorCachesDriverSelectionListener {
    /**
     * Called when caches driver changes.
     */
    def onDriverChange(nodesDriver: Boolean)
}
