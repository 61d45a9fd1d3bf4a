/*
 * Keeps the set of node-selection listeners for a tab that mixes this in, and broadcasts each
 * selection event to all of them. The set is immutable, so each add or remove stores a new set in
 * the volatile field.
 */
package org.renvano.visor.gui.nodes

/**
 * ==Overview==
 * Trait to be mixed in for all Visor UI tabs managing nodes selection event propagations.
 *
 * ==Usage==
 * To get notification on node(s) selection event subscribe on this event using method:
 * {{{
 *     senderObject.addNodesSelectionListener(new VisorNodesSelectionListener() {
 *         def onNodesSelectionChange(evt: VisorNodesSelectionEvent) {
 *             handleNodesSelection(evt.nodeIds);
 *         }
 *     });
 * }}}
 */
trait VisorNodesSelector {
    /** List of registered listeners. */
    @volatile var lsnrs = Set.empty[VisorNodesSelectionListener]

    /**
     * Registers nodes selection listener.
     *
     * @param lsn Listener to register.
     */
    final def addNodesSelectionListener(lsn: VisorNodesSelectionListener) {
        assert(lsn != null)

        // A listener added twice is kept once, so it is notified once per event.
        lsnrs += lsn
    }

    /**
     * Remove listener for nodes selection events.
     *
     * @param lsn Listener to remove.
     */
    final def removeNodesSelectionListener(lsn: VisorNodesSelectionListener) {
        assert(lsn != null)

        // Removing a listener that was never registered leaves the set unchanged.
        lsnrs -= lsn
    }

    /**
     * @param evt Nodes selection event.
     */
    final def fireNodesChanged(evt: VisorNodesSelectionEvent) {
        // Walks the set read when the call starts, so listeners added or removed meanwhile don't
        // affect this pass, and the order of calls is unspecified.
        lsnrs foreach (_.onNodesSelectionChange(evt))
    }
}
