package org.renvano.visor.gui.tabs

import java.awt.event._
import javax.swing._

import org.renvano.visor.gui._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.model._

/**
 * Tabbed pane.
 */
trait VisorTabbed extends JComponent with VisorAsyncRefresh {
    /** Parent tabbed panel. */
    def owner: JTabbedPane

    /**
     *  Tab name.
     */
    def name: String

    /**
     * Tab label.
     */
    def label: VisorTabComponent

    /**
     * Tab tooltip.
     */
    def tooltip: String

    /**
     * Preference name.
     */
    protected def prefName: String

    /**
     * History name.
     */
    def historyName: Option[String] = None

    /**
     * Tab close callback - called after tab was closed.
     */
    def onClosed()

    /**
     * Tab will be updated in background.
     */
    protected def updateTab()

    /**
     * Refreshes this tab.
     */
    def refreshTab() { VisorGuiModel.cindy.refreshNow() }

    /**
     * Whether or not refresh action enabled.
     */
    protected def refreshActionEnabled: Boolean = VisorGuiModel.cindy.isConnected

    /**
     * Updates this tab.
     */
    def updateTabAsync() {
        refreshAsync {
            VisorGuiUtils.eventQueue { refreshAction.setEnabled(refreshActionEnabled) }

            updateTab()
        }
    }

    /**
     * Close this tab
     */
    def closeTab() {
        val idx = owner.indexOfTabComponent(label)

        if (idx != -1)
            owner.remove(idx)

        onClosed()
    }

    /** Sets default active control (if any). */
    protected def internalFocusDefaultActiveControl() {}

    /** Whether or not default active control initialized. */
    private[this] var activeCtrlInitialized = false

    /**
     * Sets default active control (if any). If this method called more than once
     * then only first call will take effect.
     */
    final def focusDefaultActiveControl() {
        if (!activeCtrlInitialized) {
            internalFocusDefaultActiveControl()

            activeCtrlInitialized = true
        }
    }

    /** Close action. */
    protected val closeAction = VisorAction(
        "Close",
        <html><b>Closes</b> This Tab</html>,
        "bullet_ball_glass_red",
        body = (e: ActionEvent) => closeTab()
    )

    /** Refresh action. */
    protected val refreshAction = VisorAction(
        "Refresh",
        <html><b>Refreshes</b> This Tab</html>,
        "element_refresh",
        body = (e: ActionEvent) => refreshTab()
    )
}
