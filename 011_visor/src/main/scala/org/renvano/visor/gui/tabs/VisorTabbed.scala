package org.renvano.visor.gui.tabs

import javax.swing._

import org.renvano.visor.gui.VisorGuiUtils.eventQueue
import org.renvano.visor.gui.common.{VisorAsyncRefresh, VisorAction}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.pref.VisorPreferencesTabType._

import scala.xml.Elem

/**
 * ==Overview==
 * Base trait for tabs.
 */
trait VisorTabbed extends JComponent with VisorAsyncRefresh {
    /** Flag indicating whether active control has been initialized or not. */
    private[this] var activeCtrlInitialized = false

    protected val closeAction = VisorAction(
        "Close",
        <html><b>Closes</b> This Tab</html>,
        "bullet_ball_glass_red"
    )((e: java.awt.event.ActionEvent) => closeTab())

    protected val refreshAction = VisorAction(
        "Refresh",
        <html><b>Refreshes</b> This Tab</html>,
        "element_refresh"
    )((e: java.awt.event.ActionEvent) => refreshTab())

    /**
     * Refreshes content of the tab. Default implementation schedules a model refresh.
     * Override this method if your tab content can be refreshed.
     */
    def refreshTab() {
        VisorGuiModel.cindy.refreshLater()
    }

    /**
     * This method is called when tab is closed and subsequently removed from the parent component.
     */
    def onClosed()

    /**
     * @return `True` if this tab can be closed (or removed from parent component).
     */
    protected def canClose = true

    /**
     * Removes this tab from its parent component.
     */
    protected def doCloseTab() {
        val idx = owner.indexOfTabComponent(label)

        if (idx != -1)
            owner.remove(idx)

        onClosed()
    }

    /**
     * Closes this tab if it can be closed.
     */
    def closeTab() {
        if (canClose)
            doCloseTab()
    }

    /**
     * Gets owner component.
     */
    def owner: JTabbedPane

    /**
     * @return Name of this tab.
     */
    def name: String

    /**
     * @return Tab label component for this tab component. This label will be used in parent's tab header.
     */
    def label: VisorTabComponent

    /**
     * @return Tab tooltip.
     */
    def tooltip: Elem

    /**
     * @return Pre-defined, unique name to be used as part of preferences key.
     */
    protected def prefName: String

    /**
     * @return Unique name for history file or `None` if tab shouldn't save history.
     */
    def historyName: Option[String] = None

    /**
     * @return Type of the tab to be used in preferences.
     */
    def prefType = GENERAL

    /**
     * Updates this tab with current data. Refresh logic goes here.
     * Note that this method is called on non-UI thread.
     * Default implementation simply does nothing.
     */
    protected def updateTab() {}

    /**
     * Decides whether or not `refresh` action should be enabled.
     * Default implementation returns whether the model is connected.
     */
    protected def refreshActionEnabled: Boolean = VisorGuiModel.cindy.isConnected

    /**
     * Updates this tab with current data asynchronously.
     */
    def updateTabAsync() {
        refreshAsync("update-tab-" + name, {
            eventQueue {
                refreshAction.setEnabled(refreshActionEnabled)
            }

            updateTab()
        })
    }

    /**
     * Request focus in active control of this tab.
     */
    final def focusDefaultActiveControl() {
        if (!activeCtrlInitialized) {
            internalFocusDefaultActiveControl()

            activeCtrlInitialized = true
        }
    }

    /**
     * Focus in active control of this tab.
     */
    protected def internalFocusDefaultActiveControl() {}
}
