/*
 * Holds a set of selection listeners that components add and remove, and broadcasts each selection
 * event to every listener.
 */
package org.renvano.visor.gui.nodes

/**
 * Trait for component that provides node selection information. 
 */
trait VisorNodesSelector {
    /**
     * Because this is a set, adding the same listener twice registers it once, and call order is
     * unspecified.
     */
    var lsnrs = Set.empty[VisorNodesSelectionListener]

    /**
     * Adds given node selection listener.
     *
     * @param lsn Listener to add.
     */
    def addListener(lsn: VisorNodesSelectionListener) {
        assert(lsn != null)

        lsnrs += lsn
    }

    /**
     * Removes given node selection listener.
     *
     * @param lsn Listener to remove.
     */
    def removeListener(lsn: VisorNodesSelectionListener) {
        assert(lsn != null)

        lsnrs -= lsn
    }

    /**
     * Fires event for nodes selection.
     *
     * @param evt Selection event.
     */
    protected[nodes] def fireNodesChanged(evt: VisorNodesSelectionEvent) {
        lsnrs.foreach(_.onChange(evt))
    }
}
