/*
 * Lists nodes in a multi-select table and refreshes it when streamer data arrives, but only while
 * selection is streamer-driven; onSwitch flips the mode, clears the selection, refreshes and
 * notifies listeners.
 */
package org.renvano.visor.gui.tabs.streamer

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel
import org.renvano.visor.gui.common.table.VisorTableSelectionMode._

/**
 * Streamers nodes panel.
 */
final class VisorStreamersNodesPanel(filter: VisorNode => Boolean) extends VisorNodesPanel(
    "Nodes With Streamers", MULTIPLE, Seq("No Nodes With Streamers", "Were any streamers configured?"), filter
)
    with VisorStreamersUpdateListener {
    /**
     * Called when new streamers data arrived.
     *
     * @param streamers New streamers data.
     */
    @impl def onStreamersDataChanged(streamers: Seq[String]) {
        // In nodes-driven mode the user's node selection drives the view, so streamer updates skip
        // the refresh.
        if (!nodesDriven)
            forceUpdate()
    }

    /**
     * Volatile so a flag written by onSwitch is seen by any thread that delivers streamer updates.
     */
    @volatile private[this] var nodesDriven = false

    /**
     * @param nodesDriven `True` if uses selected nodes else uses selected streamers.
     */
    private[streamer] def onSwitch(nodesDriven: Boolean) {
        this.nodesDriven = nodesDriven

        // Clearing first keeps a selection made under the old mode from carrying over.
        clearSelection()

        forceUpdate()

        notifyListeners(VisorGuiModel.cindy.nodeIds, this, toFilter = true)
    }
}
