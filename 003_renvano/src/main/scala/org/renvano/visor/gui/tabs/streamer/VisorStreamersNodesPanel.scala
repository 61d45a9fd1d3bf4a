package org.renvano.visor.gui.tabs.streamer

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTableSelectionMode
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel

/**
  * Streamers nodes panel.
  *
  * @param filter Nodes filter.
  */
final class VisorStreamersNodesPanel(filter: (VisorNode) => Boolean)
    extends VisorNodesPanel("Nodes With Streamers:", VisorTableSelectionMode.MULTIPLE,
        Seq("No Nodes With Streamers", "Were any streamers configured?"), filter)
    with VisorStreamersUpdateListener {
    /** Nodes driven flag. */
    @volatile private[this] var nodesDriven: Boolean = false

    /**
      * Streamers selection change callback.
      *
      * @param streamers Selected streamers.
      */
    @impl def onStreamersSelectionChanged (streamers: Seq[String]) {
        // While nodes drive the selection, a streamer selection change must not reset the nodes
        // table. Only in streamers-driven mode is it refreshed and its selection cleared.
        if (!nodesDriven) {
            forceUpdate()
            clearSelection()
        }
    }

    /**
      * Switches node driver.
      *
      * @param nodesDriven Nodes driven flag.
      */
    private[streamer] def onSwitch(nodesDriven: Boolean) {
        this.nodesDriven = nodesDriven
        onToggleDriver()
        // After switching drivers, listeners get all node IDs from the model with filtering on, so
        // they rebuild against the new driver.
        notifyListeners(VisorGuiModel.cindy.nodeIds, this, toFilter = true)
    }
}
