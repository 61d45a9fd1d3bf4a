/*
 * Gives a tab hosted in a JTabbedPane ready-made Close and Refresh actions wired to closeTab and
 * refreshTab; concrete tabs supply label, name, owner and tooltip. Closing removes the tab whose
 * tab component is label and then always calls onClosed.
 */
package org.renvano.visor.gui.tabs

import javax.swing.JTabbedPane

import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.model.VisorGuiModel

import java.awt.event._

/**
 * Visor tabbed pane tab.
 */
trait VisorTabbed {
    /** Label component for this tab. */
    def label: VisorTabComponent

    /** Name of this tab. */
    def name: String

    /** Owner container. */
    def owner: JTabbedPane

    /** Tab tooltip. */
    def tooltip: String

    /** Close action. */
    protected val closeAction = VisorAction(name = "Close", tooltip = "<html><b>Closes</b> This Tab</html>",
        icon = "bullet_ball_glass_red", body = (e: ActionEvent) => closeTab())

    /** Refresh action. */
    protected val refreshAction = VisorAction(name = "Refresh", tooltip = "<html><b>Refreshes</b> This Tab</html>",
        icon = "element_refresh", body = (e: ActionEvent) => refreshTab())

    /**
     * Refreshes tab contents.
     */
    def refreshTab() {
        // This is not specific to the tab: it triggers an immediate refresh through
        // VisorGuiModel.cindy.
        VisorGuiModel.cindy.refreshNow()
    }

    /**
     * Closes tab.
     */
    def closeTab() {
        // indexOfTabComponent gives -1 when label is not a tab component in owner, and onClosed
        // still runs in that case.
        val idx = owner.indexOfTabComponent(label)

        if (idx != -1)
            owner.remove(idx)

        onClosed()
    }

    /**
     * Callback for whenever a tab is permanently closed.
     */
    def onClosed()
}
