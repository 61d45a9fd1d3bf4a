package org.renvano.visor.gui.tabs

import java.awt._
import java.awt.event._
import java.awt.image._
import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import javax.swing._
import javax.swing.event.{ChangeEvent, ChangeListener}

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.{VisorAction, VisorTabbedPane}
import org.renvano.visor.gui.tabs.VisorGhostTab._
import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}

import scala.collection.mutable

import scala.xml.Elem

/**
 * Draggable and scrollable tabbed pane.
 *
 * @param tabPlacement Placement for the tabs.
 * @param canDragFirstTab Whether or not first tab is draggable.
 */
class VisorDraggableTabbedPane(
    tabPlacement: Int = SwingConstants.TOP,
    canDragFirstTab: Boolean = true) extends VisorTabbedPane(tabPlacement) with ChangeListener {
    /** Currently dragged tab index. */
    @volatile private[tabs] var dragTabIdx: Int = -1

    /** Current drop location. */
    @volatile private[tabs] var dropLocation: VisorDropLocation = _

    /** Selected tabs, most recently selected first. */
    private[this] var history = Seq.empty[Component]

    /** Components focus history. */
    private[this] val focusHistory = mutable.Map.empty[Component, Component]

    /** Whether or not to remember the focused component of the previous tab on the next selection change. */
    private[this] var saveFocusedComponent: Boolean = true

    /** Whether or not to restore focus in the newly selected tab on the next selection change. */
    private[this] var restoreFocusComponent: Boolean = true

    addChangeListener(this)
    setTransferHandler(new VisorTabTransferHandler(canDragFirstTab))

    /** Starts tab dragging and repaints the glass pane on drop location changes. */
    val mouseLsnr = new MouseAdapter() with PropertyChangeListener {
        private var startedDnD = false

        override def mousePressed(e: MouseEvent) {
            val idx = indexAtLocation(e.getPoint.x, e.getPoint.y)

            dragTabIdx =
                // The first tab can start a drag only if canDragFirstTab is set. Disabled tabs
                // never start one.
                if ((idx > 0 || (canDragFirstTab && idx == 0)) && isEnabledAt(idx)) {
                    startedDnD = true

                    idx
                }
                else
                    -1
        }

        override def mouseDragged(e: MouseEvent) {
            if (startedDnD && dragTabIdx >= 0) {
                // startedDnD is cleared so that exportAsDrag runs once per press rather than on
                // every drag event.
                startedDnD = false

                val src = e.getSource.asInstanceOf[VisorDraggableTabbedPane]

                src.getTransferHandler.exportAsDrag(src, e, TransferHandler.MOVE)
            }
        }

        override def propertyChange(e: PropertyChangeEvent) {
            if ("dropLocation" == e.getPropertyName) {
                getRootPane.getGlassPane match {
                    case glassPane: VisorGhostGlassPane =>
                        // The glass pane is pointed at this pane so it paints the indicator for
                        // the pane currently receiving the drop.
                        glassPane.tabbedPane = VisorDraggableTabbedPane.this
                        glassPane.repaint()

                    case _ => // No-op.
                }
            }
        }
    }

    addMouseListener(mouseLsnr)
    addMouseMotionListener(mouseLsnr)
    addPropertyChangeListener(mouseLsnr)

    /**
     *
     * @param step Scrooling step.
     */
    private[this] def scrollTab(step: Int) {
        val ix = getSelectedIndex + step
        val cnt = getTabCount

        // Scrolling wraps around. With 5 tabs, stepping forward from index 4 selects 0, and
        // stepping back from 0 selects 4.
        setSelectedIndex(
            if (ix < 0)
                cnt - 1
            else {
                if (ix >= cnt) 0 else ix
            })
    }

    /** Ctrl+Tab action. */
    private[this] val nextTabAct = VisorAction(action = (e: ActionEvent) => scrollTab(1))

    /** Ctrl+Shift+Tab action. */
    private[this] val prevTabAct = VisorAction(action = (e: ActionEvent) => scrollTab(-1))

    /** Whether or not tab scrolling with Ctrl+Tab and Ctrl+Shift+Tab is enabled. */
    private[this] var tabScrollEnabled: Boolean = false

    /**
     * Move tab to a given position.
     *
     * @param prevIdx Previous position.
     * @param newIdx New position.
     */
    def moveTabToPosition(prevIdx: Int, newIdx: Int) {
        // newIdx may equal the tab count, which means "after the last tab". Larger values are
        // clamped to that.
        val boundedIdx = math.min(newIdx, getTabCount)

        if (boundedIdx >= 0 && prevIdx != boundedIdx) {
            val cmp = getComponentAt(prevIdx)
            val tab = getTabComponentAt(prevIdx)
            val str = getTitleAt(prevIdx)
            val icon = getIconAt(prevIdx)
            val tip = getToolTipTextAt(prevIdx)
            val flg = isEnabledAt(prevIdx)
            // Removing prevIdx first shifts every later tab left by one, so a rightward move lands
            // one slot earlier. For example, prevIdx 1 and newIdx 4 give targetIdx 3.
            val targetIdx =
                if (prevIdx > boundedIdx)
                    boundedIdx
                else
                    boundedIdx - 1

            // This calls the overridden remove, so the history and selection are updated before
            // the tab is reinserted.
            remove(prevIdx)
            insertTab(str, icon, cmp, tip, targetIdx)

            setEnabledAt(targetIdx, flg)

            if (flg)
                setSelectedIndex(targetIdx)

            // insertTab gives the new tab no custom tab component, so the saved one has to be
            // reattached here.
            setTabComponentAt(targetIdx, tab)

            afterTabMoved()
        }
    }

    /**
     * Reacts to tab moves. To be overridden by child classes.
     * This default implementation does nothing.
     */
    protected def afterTabMoved() {}

    /**
     *
     * @return Tabs area boundaries.
     */
    private[tabs] def getTabAreaBounds: Rectangle = {
        val paneRect = getBounds
        var i = 0
        var comp = getSelectedComponent

        while (comp == null && i < getTabCount) {
            comp = getComponentAt(i)

            i += 1
        }

        // The tab strip is the pane bounds minus the content bounds along the placement axis. For
        // example, a 400 px high pane with 370 px of content leaves 30 px, which grow(2, 2) turns
        // into 34.
        val compRect = if (comp == null) new Rectangle() else comp.getBounds

        val tabPlacement = getTabPlacement

        if (tabPlacement == SwingConstants.TOP) {
            paneRect.height = paneRect.height - compRect.height
        }
        else if (tabPlacement == SwingConstants.BOTTOM) {
            paneRect.y = compRect.y + compRect.height
            paneRect.height = paneRect.height - compRect.height
        }
        else if (tabPlacement == SwingConstants.LEFT) {
            paneRect.width = paneRect.width - compRect.width
        }
        else if (tabPlacement == SwingConstants.RIGHT) {
            paneRect.x = paneRect.x + compRect.x + compRect.width
            paneRect.width = paneRect.width - compRect.width
        }

        paneRect.grow(2, 2)

        paneRect
    }

    /**
     *
     * @param pnt Point on screen.
     * @return Drop location.
     */
    private[tabs] def getDropLocationForPoint(pnt: Point): VisorDropLocation = {
        /**
         * Checks if tab is between by X.
         *
         * @param rect
         * @param p Point to check.
         */
        def betweenByX(rect: Rectangle, p: Point): Boolean =
            rect.getX <= p.getX && p.getX < rect.getX + rect.getWidth

        val tabs = (0 until getTabCount)
            .map(i => (i, getBoundsAt(i)))
            .map { case (i, tabBounds) => (i, tabBounds) }
        // Wrapped tab runs share a Y coordinate per row. The row whose top Y is nearest the
        // pointer is picked.
        val tabsLine = tabs.groupBy(t => t._2.getY).minBy(tab => math.abs(pnt.getY - tab._1))._2

        tabsLine.find(t => betweenByX(t._2, pnt)) match {
            case Some(onTab) =>
                // Mouse is over tab.
                new VisorDropLocation(pnt, onTab._1)

            case None =>
                // Mouse is located after last tab.
                val idx = if (betweenByX(getTabAreaBounds, pnt)) tabsLine.last._1 + 1 else -1

                new VisorDropLocation(pnt, idx)
        }
    }

    /**
     *
     * @param loc Current drop location.
     * @param forDrop For drop flag.
     */
    private[tabs] def changeDropLocation(loc: TransferHandler.DropLocation, forDrop: Boolean) {
        val old = dropLocation

        if (loc == null || !forDrop) {
            // Outside a drop, the location is reset to index -1 instead of null, so the glass pane
            // keeps drawing the ghost without an indicator.
            dropLocation = new VisorDropLocation(new Point(), -1)
        }
        else {
            loc match {
                case dl: VisorDropLocation => dropLocation = dl

                case _ => // No-op.
            }
        }

        // A new VisorDropLocation instance is assigned on every reset, which normally makes this
        // event fire. The event then repaints the glass pane.
        firePropertyChange("dropLocation", old, dropLocation)
    }

    /**
     *
     * @param e Change event.
     */
    @impl def stateChanged(e: ChangeEvent) {
        val tab: Component = e.getSource match {
            case src: VisorDraggableTabbedPane => src.getSelectedComponent

            case _ => return
        }

        // The history head is still the previously selected tab here, so its focus owner is stored
        // under that tab before the history is updated.
        if (saveFocusedComponent)
            history.headOption.foreach { head =>
                VisorGuiManager.frame.getFocusOwner match {
                    case null =>

                    // When the root pane itself holds focus, the frame's preserved component is
                    // stored instead.
                    case _: JRootPane =>
                        focusHistory += head -> VisorGuiManager.frame.preservedFocusedComponent

                    case focusOwner =>
                        val pair: (Component, Component) = head -> focusOwner

                        focusHistory += pair
                }
            }
        else
            // The save and restore flags are one-shot. A false value skips a single selection
            // change and is then reset to true.
            saveFocusedComponent = true

        history = Seq(tab) ++ history.filterNot(_ == tab)

        if (restoreFocusComponent) {
            // This is deferred so that the focus request runs after Swing finishes processing the
            // selection change.
            VisorGuiUtils.edtInvokeLater {
                focusHistory.get(tab) match {
                    case Some(comp: Component) => comp.requestFocusInWindow()

                    case _ => tab match {
                        case vt: VisorTabbed => vt.focusDefaultActiveControl()

                        case _ => // No-op.
                    }
                }
            }
        }
        else
            restoreFocusComponent = true
    }

    /**
     * Removes the tab at <code>index</code>.
     * After the component associated with <code>index</code> is removed,
     * its visibility is reset to true to ensure it will be visible
     * if added to other containers.
     *
     * @param idx
     *      the index of the tab to be removed
     * @exception IndexOutOfBoundsException if index is out of range
     *            (<code>index &lt; 0 || index &gt;= tab count</code>)
     */
    override def remove(idx: Int) {
        // The removed selected tab is still the history head. This drops it and selects the
        // previously active tab before the component goes away.
        if (idx == getSelectedIndex)
            restoreFromHistory()
        else
            history = history.filterNot(_ == getComponentAt(idx))

        super.remove(idx)
    }

    /**
     * Select last active tab.
     *
     * @param restoreFocus Whether or not to restore focus in that tab.
     */
    def restoreFromHistory(restoreFocus: Boolean = true) {
        saveFocusedComponent = false
        restoreFocusComponent = restoreFocus

        // This discards the head, which is expected to be the currently selected tab.
        history = history.tail

        history.headOption.foreach(c => setSelectedComponent(c))
    }

    /**
     * Update the tooltip for a tab.
     *
     * @param tab Visor tab.
     * @param tip Tooltip to set.
     */
    def updateTooltipForTab(tab: VisorTabbed, tip: Elem) {
        // The tab is located by its label component, not by its content component.
        setToolTipHtmlAt(indexOfTabComponent(tab.label), tip)
    }

    /**
     * Enable tab scrooling with Ctrl+Tab and Ctrl+Shift+Tab.
     */
    def enableTabScrolling() {
        tabScrollEnabled = true

        VisorDraggableTabbedPane.updateScrollActions(this, nextTabAct, prevTabAct)
    }

    /**
     * Adds a component and tip, using the specified title.
     *
     * @param title The title to be displayed in this tab.
     * @param component The component to be displayed when this tab is clicked.
     * @return The component.
     */
    override def add(title: String, component: Component): Component = {
        if (tabScrollEnabled)
            // enableTabScrolling only reached components that existed at that time, so each later
            // addition gets the same bindings.
            VisorDraggableTabbedPane.updateScrollActions(component, nextTabAct, prevTabAct)

        super.add(title, component)
    }

    /**
     *
     * @return Seq of tabs.
     */
    def tabs[T <: VisorTabbed]: Seq[T] = (0 until getTabCount).map(i =>
        getTabComponentAt(i).asInstanceOf[VisorTabComponent].tab.asInstanceOf[T])
}

object VisorDraggableTabbedPane {
    /** Ctrl+Tab */
    private val CTRL_TAB = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, VisorGuiUtils.CMD_CTRL_DOWN_MASK)

    /** Ctrl+Shift+Tab */
    private val CTRL_SHIFT_TAB = KeyStroke.getKeyStroke(KeyEvent.VK_TAB,
        VisorGuiUtils.CMD_CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)

    /**
     * Updates focus traversal keys and action maps that enables tab scrolling for children of component.
     *
     * @param comp Component to update.
     * @param nextAct Ctrl+Tab action.
     * @param prevAct Ctrl+Shift+Tab action.
     */
    private def updateScrollActions(comp: Component, nextAct: VisorAction, prevAct: VisorAction) {
        val forwardKeys = new java.util.HashSet[AWTKeyStroke](comp.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS))

        // Ctrl+Tab is removed from the focus traversal keys so the focus manager does not consume
        // it before the input map sees it.
        forwardKeys.remove(CTRL_TAB)

        comp.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forwardKeys)

        val backwardKeys = new java.util.HashSet[AWTKeyStroke](comp.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS))

        backwardKeys.remove(CTRL_SHIFT_TAB)

        comp.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, backwardKeys)

        comp match {
            case c: JComponent =>
                // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the binding fire while any descendant
                // has focus.
                c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(CTRL_TAB, "NextTabAct")
                c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(CTRL_SHIFT_TAB, "PrevTabAct")
                c.getActionMap.put("NextTabAct", nextAct)
                c.getActionMap.put("PrevTabAct", prevAct)

            case _ =>
        }

        comp match {
            // JTabbedPane also matches Container, so it must be tested first. For it, only the tab
            // header components are visited.
            case p: JTabbedPane =>
                for (ix <- 0 until p.getTabCount)
                    updateScrollActions(p.getTabComponentAt(ix), nextAct, prevAct)

            case container: Container =>
                for (c <- container.getComponents)
                    updateScrollActions(c, nextAct, prevAct)

            case _ =>
        }
    }
}

/**
 * Drop location.
 *
 * @param pnt Point.
 * @param idx Tab index.
 */
final class VisorDropLocation(
    val pnt: Point,
    val idx: Int
) extends TransferHandler.DropLocation(pnt) {
    @volatile var droppable: Boolean = true
}

/**
 * Drag and drop pane.
 *
 * @param tabbedPane Tabbed pane.
 */
final class VisorGhostGlassPane(var tabbedPane: VisorDraggableTabbedPane) extends JPanel {
    /** Image of the dragged tab. */
    @volatile private[tabs] var draggingGhost: BufferedImage = _

    assert(tabbedPane != null)

    setOpaque(false)

    /** {@inheritDoc} */
    override def getMousePosition(allowChildren: Boolean): Point = {
        // The pointer is read globally so that a position is available while a drag is over other
        // components. It is null when no pointer information exists.
        val pntInfo = MouseInfo.getPointerInfo

        if (pntInfo == null)
            null
        else {
            val pos = pntInfo.getLocation

            // The screen coordinates are converted to this pane's coordinate space.
            pos.translate(-getLocationOnScreen.getX.asInstanceOf[Int], -getLocationOnScreen.getY.asInstanceOf[Int])

            pos
        }
    }

    /** {@inheritDoc} */
    override def paintComponent(g: Graphics) {
        val dl = tabbedPane.dropLocation
        val pos = getMousePosition(true)

        // No dragging tab.
        if (dl == null || pos == null) return

        // A copy of the graphics context is used so the alpha composite does not leak into other
        // painting. It is disposed in finally.
        val g2 = g.create().asInstanceOf[Graphics2D]

        try {
            val curDl = tabbedPane.dropLocation

            // Draw indicator.
            if (curDl.idx >= 0) {
                val rect = calcDropIndicatorRect(tabbedPane, curDl)
                val r = SwingUtilities.convertRectangle(tabbedPane, rect, this)

                g2.setColor(DROP_INDICATOR_FILL_COLOR)
                g2.fill(r)
            }

            // Draw ghost.
            if (draggingGhost != null) {
                // The ghost image is centered on the pointer.
                val xx = pos.getX - (draggingGhost.getWidth(this) / 2.0)
                val yy = pos.getY - (draggingGhost.getHeight(this) / 2.0)

                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.65f))
                g2.drawImage(draggingGhost, xx.asInstanceOf[Int], yy.asInstanceOf[Int], this)
            }
        }
        finally { g2.dispose() }
    }

    /**
     *
     * @param tabbedPane Tabbed pane.
     * @param dl Drop location.
     * @return Drop indicator bounds.
     */
    private[this] def calcDropIndicatorRect(tabbedPane: VisorDraggableTabbedPane, dl: VisorDropLocation): Rectangle = {
        val i = dl.idx
        // For index 0 the line goes at the left or top edge of tab 0. Otherwise it goes at the far
        // edge of tab idx-1, which also covers idx equal to the tab count. For example, a tab at x
        // 100 with width 80 puts the line at x 179.
        val shift = if (i == 0) 0 else 1
        val r = tabbedPane.getBoundsAt(i - shift)
        val tp = tabbedPane.getTabPlacement

        if (tp == SwingConstants.TOP || tp == SwingConstants.BOTTOM)
            new Rectangle(r.x - 1 + r.width * shift, r.y, LINE_WIDTH, r.height)
        else
            new Rectangle(r.x, r.y - 1 + r.height * shift, r.width, LINE_WIDTH)
    }
}

/** Drop indicator constants. */
object VisorGhostTab {
    /** Drop indicator line width. */
    private[tabs] final val LINE_WIDTH = 2

    /** Drop indicator color. */
    private[tabs] final val DROP_INDICATOR_FILL_COLOR = Color.GRAY
}
