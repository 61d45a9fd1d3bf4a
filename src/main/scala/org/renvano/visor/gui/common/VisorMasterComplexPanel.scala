package org.renvano.visor.gui.common

import java.awt._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * UI complex component to listens to parent changed events and to refresh itself.
 * This component should lay out two panels one under another.
 * This component is responsible for subscription and listening events from top panel
 * like master panel, all subscription and listening to bottom panel are delegated to bottom panel.
 */
class VisorMasterComplexPanel[P, C](
    top: VisorMasterPanelListener[P] with Component,
    bottom: VisorMasterPanelObserver[C] with Component) extends VisorPanel with VisorMasterPanel[P, C] {
    // Layout panels one under another vertically.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[fill,grow]5[fill,grow]").
        add(top).
        add(bottom)

    /**
     * Add related panel that will listen to events from this panel.
     *
     * @param related Related panel that will listen to events from this panel.
     */
    override def addRelated(related: VisorRelatedPanelListener[C]) { bottom.addRelated(related) }

    /**
     * Add panels that will listen to events from this panel.
     *
     * @param detail Related panels that will listen to events from this panel.
     */
    override def addDetail(detail: VisorMasterPanelListener[C]){ bottom.addDetail(detail) }

    /**
     * Remove panel from listeners.
     *
     * @param detail Panel to remove.
     */
    override def removeDetail(detail: VisorMasterPanelListener[C]){ bottom.removeDetail(detail) }

    /**
     * Change master parents.
     *
     * @param parents New master parents.
     */
    @impl def onMasterChanged(parents: Seq[P]) {
        // Master P events go only to top; bottom gets its C items through the related and detail
        // listeners added to it.
        top.onMasterChanged(parents)
    }

    /**
     * Switches master panel to detail and detail to master.
     */
    override def switch() {
        // Only top is switched; bottom keeps its role, since it alone carries the C listeners of
        // this panel.
        top.switch()
    }

    /**
     * Change related parents.
     *
     * @param parents New related parents.
     */
    override def onRelatedChanged(parents: Seq[P]) {
        // Related P events also go only to top, which is the side that consumes P.
        top.onRelatedChanged(parents)
    }
}
