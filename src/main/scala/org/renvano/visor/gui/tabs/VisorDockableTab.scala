package org.renvano.visor.gui.tabs

import java.awt._
import java.awt.event._

import org.renvano.visor.gui.charts.VisorChartPopupUtils._
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorPanel
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.tabs.VisorTabState.VisorTabState
import org.renvano.visor.gui.VisorGuiManager
import javax.swing.JPanel


/**
 * Dockable tab panel.
 */
abstract class VisorDockableTab extends VisorPanel with VisorTabbed {
    import VisorDockableTab._

    /** Main action about dock. */
    protected val dockingAction: VisorAction = VisorAction(
        UNDOCK_ACTION_NAME,
        <html><b>Undock</b> This Tab To Separate Window</html>,
        UNDOCK_ICON_NAME, body = { e: ActionEvent => toggleDock() })

    /** Floating panel or 'null' if tab is not in floating state. */
    private[this] var floatingWin: VisorFloatingTab = null

    /** Information label. */
    protected val infoLb = VisorStyledLabel("").
        highlight(VisorTheme.NODE_TAB_INFO_LABEL_BORDER_COLOR, VisorTheme.NODE_TAB_INFO_LABEL_BACKGROUND_COLOR).
        foreground(VisorTheme.NODE_TAB_INFO_LABEL_FOREGROUND_COLOR)

    infoLb.setVisible(false)

    /** Last tab state. */
    private[this] var lastTabState = VisorTabState.ACTIVE

    /** Docking button. */
    private[this] val dockBtn = VisorButton(dockingAction)

    /** Refresh button. */
    private[this] val refreshBtn = VisorButton(refreshAction)

    /** Component to receive focus after docking or undocking. */
    private[this] var restoreFocusTo: Option[Component] = None

    dockBtn.addMouseListener(new MouseAdapter() {
        override def mousePressed(e: MouseEvent) {
            restoreFocusTo = Option(
                if (dockingAction.getName == UNDOCK_ACTION_NAME)
                    VisorGuiManager.frame.getFocusOwner
                else
                    floatingWin.getFocusOwner
            )
        }
    })

    /** Tab action buttons. */
    protected val tabActionsButtons: JPanel =
        VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[]5[]", "[]push[]").
            add(refreshBtn).
            add(dockBtn).
            add(VisorButton(closeAction)).
            add(infoLb, "span, right").
            container

    /**
     * Change dockable tab display state.
     *
     * @param newState New tab state.
     */
    def changeTabState(newState: VisorTabState) {
        changeTabState(newState, newState.toString)
    }

    /**
     * Change dockable tab display state.
     *
     * @param newState New tab state.
     * @param text Text to display.
     */
    def changeTabState(newState: VisorTabState, text: String) {
        eventQueue {
            if (lastTabState != newState) {
                infoLb.setString(text)
                infoLb.setVisible(newState != VisorTabState.ACTIVE)

                lastTabState = newState
            }
        }
    }

    /**
     * @return Title of docked panel.
     */
    def dockTitle: String = name

    /** Shortcut for 'isClosable' check. */
    private[this] lazy val closable = label.close

    /**
     * Undocked state for dockable action.
     */
    private[this] def dockingActionUndocked() {
        dockingAction.setName(UNDOCK_ACTION_NAME)
        dockingAction.setIcon(UNDOCK_ICON_NAME)
        dockingAction.setTooltip(
            <html><b>Undock</b> This Tab To Separate Window</html>
        )
    }

    /**
     * Switch dockable state.
     */
    def toggleDock() {
        val focusOwner =
            if (dockingAction.getName == UNDOCK_ACTION_NAME) {
                val f = VisorGuiManager.frame.getFocusOwner

                dockingAction.setName("Dock")
                dockingAction.setIcon(DOCK_ICON_NAME)
                dockingAction.setTooltip(
                    <html><b>Dock</b> This Window</html>
                )

                undock()

                f
            }
            else {
                val f = floatingWin.getFocusOwner

                dockingActionUndocked()

                dock()

                f
            }

        Option(focusOwner).foreach(comp => edtInvokeLater { comp.requestFocusInWindow() })
    }

    /**
     * @return `True` if dockable panel is docked.
     */
    def docked: Boolean = floatingWin == null

    /**
     * Opposite action to `toggleDock` should be evaluated when window becomes closed.
     */
    def onWindowClosed() {
        if (closable)
            closeTab()
        else
            toggleDock()
    }

    /**
     * {@inheritDoc}
     */
    override def closeTab() {
        disposeWin()

        dockingActionUndocked()

        if (closable) {
            super.closeTab()

            VisorGuiManager.frame.removeTab(this)
        }
    }

    /**
     * Position|move this tab.
     */
    def position(x: Int, y: Int) {
        assert(floatingWin != null)

        floatingWin.setLocation(x, y)
    }

    /**
     * Bring the tab at front.
     */
    def bringToFront() {
        if (floatingWin == null) {
            owner.setSelectedComponent(VisorDockableTab.this)
            VisorGuiManager.frame.toFront()
        }
        else
            floatingWin.toFront()
    }

    private[this] def undock() {
        val idx = owner.indexOfTabComponent(label)

        if (idx != -1) {
            val comp = owner.getComponentAt(idx)

            owner match {
                case tp: VisorTabbedPane => tp.restoreFromHistory(false)
                case _ =>
            }

            owner.remove(idx)

            floatingWin = new VisorFloatingTab("Visor - " + dockTitle, VisorDockableTab.this)

            floatingWin.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE)

            val s: Dimension = comp.getSize
            val ins: Insets =
                if (floatingWin.getInsets.top == 0)
                    VisorGuiManager.frame.getInsets
                else
                    floatingWin.getInsets

            val size: Dimension = new Dimension(
                s.width + ins.left + ins.right + 4,
                s.height + ins.top + ins.bottom + 4)

            floatingWin.setPreferredSize(size)
            floatingWin.setMinimumSize(VisorPreferences.DEFAULT_MIN_SIZE)
            floatingWin.add(comp)

            registerDialogPopupListeners(floatingWin)

            floatingWin.positionShow()

            restoreActiveComponent()
        }
    }

    /**
     * Dock to main tab panel.
     */
    private[this] def dock() {
        disposeWin()

        VisorGuiManager.frame.dock(VisorDockableTab.this)

        restoreActiveComponent()
    }

    /**
     * Restore active component.
     */
    private[this] def restoreActiveComponent() {
        spawn(() => {
            restoreFocusTo.foreach(comp => eventQueue { comp.requestFocusInWindow() })
        })
    }

    /**
     * Dispose floating window.
     */
    private[this] def disposeWin() {
        if (floatingWin != null) {
            if (floatingWin.isVisible) {
                floatingWin.setVisible(false)
                floatingWin.dispose()
            }

            unregisterDialogPopupListener(floatingWin)

            floatingWin = null
        }
    }

    /**
     * request focus in default active control.
     */
    override protected def internalFocusDefaultActiveControl() {
        refreshBtn.requestFocusInWindow()
    }

    /**
     * Hide refresh button.
     */
    protected def hideRefreshButton() {
        refreshBtn.setVisible(false)
    }
}

object VisorDockableTab extends scala.Serializable {
    /** Name of undock action. */
    private final val UNDOCK_ACTION_NAME = "Undock"

    /** Icon of dock action. */
    private final val DOCK_ICON_NAME = "pin2_orange"

    /** Icon of undock action. */
    private final val UNDOCK_ICON_NAME = "windows"
}

/**
  * Tab states.
  */
object VisorTabState extends Enumeration {
    type VisorTabState = Value

    /**
     * Value(name) makes toString return this string, not the identifier.
     */
    val ACTIVE = Value("{On:b}")
    val NODE_LEFT = Value("{Node Left:b}")
    val DISCONNECTED = Value("{Disconnected:b}")
}
