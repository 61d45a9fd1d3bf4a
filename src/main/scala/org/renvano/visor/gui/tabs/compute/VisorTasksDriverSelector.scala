package org.renvano.visor.gui.tabs.compute

/**
 * Tasks driver selection listener.
 */
trait VisorTasksDriverSelectionListener {
    /**
     * Driver was changed.
     */
    def onDriverChange(isNodesSelectionDriver: Boolean)
}

/**
 * Tasks driver selection manager.
 */
trait VisorTasksDriverSelector {
    /**
     * Immutable set in a volatile field: add and remove swap in a new set, and a listener added
     * twice is held once.
     */
    @volatile private[this] var lsnrs = Set.empty[VisorTasksDriverSelectionListener]

    /**
     * Adds driver selection listener.
     *
     * @param lsnr Listener.
     */
    final def addDriverListener(lsnr: VisorTasksDriverSelectionListener) {
        assert(lsnr != null)

        lsnrs += lsnr
    }

    /**
     * Removes driver selection listener.
     *
     * @param lsnr Listener.
     */
    final def removeDriverListener(lsnr: VisorTasksDriverSelectionListener) {
        assert(lsnr != null)

        lsnrs -= lsnr
    }

    /**
     * Fires driver selection change.
     */
    final def fireDriverChanged(isNodesSelectionDriver: Boolean) {
        // Iterates the set read at call time.
        lsnrs foreach(_.onDriverChange(isNodesSelectionDriver))
    }
}
