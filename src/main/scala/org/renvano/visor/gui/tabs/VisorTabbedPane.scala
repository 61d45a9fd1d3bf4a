/*
 * Lets the user reorder tabs by dragging them, and brings back the previous tab and its keyboard
 * focus when the selection changes or a tab is removed. A press on a draggable tab records
 * dragTabIdx, and the first drag event hands the pane to its transfer handler. Each
 * changeDropLocation fires a "dropLocation" property change, which points the root pane's
 * VisorGhostGlassPane at this pane and repaints it. The glass pane then draws the insertion line
 * and a translucent ghost image. stateChanged keeps a most-recent-first selection history and a
 * per-tab focus map, and remove and restoreFromHistory use one-shot flags to change how the next
 * selection change is handled.
 */
package org.renvano.visor.gui.tabs

import java.awt._
import java.awt.event.{MouseAdapter, MouseEvent}
import java.awt.image.BufferedImage
import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import javax.swing._
import javax.swing.event.{ChangeEvent, ChangeListener}
import javax.swing.TransferHandler.DropLocation

import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}
import org.renvano.grid.util.scala.impl
import collection._

class VisorTabbedPane(tabPlacement: Int = SwingConstants.TOP, canDragFirstTab: Boolean = true)
    extends JTabbedPane(tabPlacement) with ChangeListener {
    /**
     * A value of -1 means the last press was not on a tab that may be dragged.
     */
    @volatile private[tabs] var dragTabIdx = -1
    @volatile private[tabs] var dropLocation: VisorDropLocation = null

    /**
     * Most recently selected tab first, with no duplicates; focusHistory maps each tab's component
     * to the component last focused inside it.
     */
    private[this] var history: Seq[Component] = Seq.empty
    private[this] val focusHistory: mutable.Map[Component, Component] = mutable.Map.empty

    /**
     * One-shot flags: restoreFromHistory clears them, and the next stateChanged skips the matching
     * step and sets them back to true.
     */
    private[this] var saveFocusedComponent: Boolean = true
    private[this] var restoreFocusComponent: Boolean = true

    addChangeListener(this)

    setTransferHandler(new VisorTabTransferHandler(canDragFirstTab))

    val mouseLsnr = new MouseAdapter with PropertyChangeListener {
        // Makes sure a press starts at most one export, however many drag events follow it.
        private[this] var startedDnD = false

        override def mousePressed(e: MouseEvent) {
            val idx = indexAtLocation(e.getPoint.x, e.getPoint.y)

            dragTabIdx =
                // indexAtLocation gives -1 off the tabs, so only a press on an enabled tab counts,
                // and tab 0 counts only when canDragFirstTab is set.
                if ((idx > 0 || (canDragFirstTab && idx == 0)) && isEnabledAt(idx)) {
                    startedDnD = true

                    idx
                }
                else
                    -1
        }

        override def mouseDragged(e: MouseEvent) {
            if (startedDnD && dragTabIdx >= 0) {
                // Cleared before exporting so that later drag events in the same gesture do not
                // start a second export.
                startedDnD = false

                val t = e.getSource.asInstanceOf[VisorTabbedPane]

                t.getTransferHandler.exportAsDrag(t, e, TransferHandler.MOVE)
            }
        }

        def propertyChange(e: PropertyChangeEvent) {
            if ("dropLocation" == e.getPropertyName) {
                getRootPane.getGlassPane match {
                    case ghost: VisorGhostGlassPane =>
                        // Several panes may share one glass pane, so it is pointed at whichever
                        // pane changed its drop location.
                        ghost.tabbedPane = VisorTabbedPane.this
                        ghost.repaint()
                    case _ =>
                    // No-op.
                }
            }
        }
    }

    addMouseListener(mouseLsnr)
    addMouseMotionListener(mouseLsnr)
    addPropertyChangeListener(mouseLsnr)

    /**
     * newIdx is a gap in the old order, meaning "before tab newIdx". With prevIdx 1 and newIdx 4,
     * targetIdx is 3: after the removal old tab 3 becomes 2, so the tab lands just before old tab
     * 4. The title, icon, tooltip, enabled state and tab component are read first because remove
     * discards them.
     */
    def moveTabToPosition(prevIdx: Int, newIdx: Int) {
        if (newIdx >= 0 && prevIdx != newIdx) {
            val cmp = getComponentAt(prevIdx)
            val tab = getTabComponentAt(prevIdx)
            val str = getTitleAt(prevIdx)
            val icon = getIconAt(prevIdx)
            val tip = getToolTipTextAt(prevIdx)
            val flg = isEnabledAt(prevIdx)

            val targetIdx = if (prevIdx > newIdx) newIdx else newIdx - 1

            // This calls the overridden remove, which may select another tab from history;
            // setSelectedIndex below selects the moved tab again.
            remove(prevIdx)
            // The clamp keeps the insert index within the tab count left after the removal.
            insertTab(str, icon, cmp, tip, math.min(targetIdx, getTabCount))
            setEnabledAt(targetIdx, flg)

            if (flg)
                setSelectedIndex(targetIdx)

            setTabComponentAt(targetIdx, tab)

            afterTabMoved()
        }
    }

    /**
     * Hook for subclasses, called only after a real move.
     */
    protected def afterTabMoved() { }

    /**
     * Gets the tab strip by taking the content component's size off the pane bounds. With TOP
     * placement, a pane 400 high and content 350 high give a strip 50 high, which grow(2, 2) turns
     * into 54 high starting 2 pixels higher.
     */
    private[tabs] def getTabAreaBounds: Rectangle = {
        val tabbedRect = getBounds()
        // Pane-relative coordinate
        var compRect: Rectangle = null

        var c = getSelectedComponent()

        if (c == null) {
            var i = 0

            while (i < getTabCount && c == null) {
                c = getComponentAt(i)

                i += 1
            }

            // With nothing selected, it uses another tab's component, or an empty rectangle if
            // none is found.
            compRect = if (c == null) new Rectangle() else c.getBounds
        }
        else {
            compRect = c.getBounds
        }

        val tabPlacement: Int = getTabPlacement

        if (tabPlacement == SwingConstants.TOP) {
            tabbedRect.height = tabbedRect.height - compRect.height
        }
        else if (tabPlacement == SwingConstants.BOTTOM) {
            tabbedRect.y = compRect.y + compRect.height
            tabbedRect.height = tabbedRect.height - compRect.height
        }
        else if (tabPlacement == SwingConstants.LEFT) {
            tabbedRect.width = tabbedRect.width - compRect.width
        }
        else if (tabPlacement == SwingConstants.RIGHT) {
            tabbedRect.x = tabbedRect.x + compRect.x + compRect.width
            tabbedRect.width = tabbedRect.width - compRect.width
        }

        tabbedRect.grow(2, 2)

        tabbedRect
    }

    private[tabs] def getDropLocationForPoint(pnt: Point): VisorDropLocation = {
        val tabs = (0 until getTabCount) map (i => (i, getBoundsAt(i)))

        // Groups the tabs into rows by their y and picks the row whose top is nearest the pointer,
        // so wrapped tab rows are handled.
        val tabsLine = tabs groupBy { _._2.getY } minBy { tab => math.abs(pnt.getY - tab._1) } _2

        val onTab = tabsLine find { tab => betweenByX(tab._2, pnt) }

        onTab match {
            case Some(tp) =>
                new VisorDropLocation(pnt, tp._1)
            case _ =>
                val tabBounds = getTabAreaBounds

                // Off every tab but still across the tab area, the drop goes after the row's last
                // tab; otherwise -1 marks no drop.
                new VisorDropLocation(pnt, if (betweenByX(tabBounds, pnt)) tabsLine.last._1 + 1 else -1)
        }
    }

    /**
     * Half-open range, so a point on the shared edge of two tabs belongs only to the right-hand
     * one.
     */
    private def betweenByX(rect: Rectangle, p: Point) = {
        rect.getX <= p.getX && p.getX < rect.getX + rect.getWidth
    }

    private[tabs] def changeDropLocation(loc: DropLocation, forDrop: Boolean) {
        val old = dropLocation

        // A non-null location that is not a VisorDropLocation leaves the field unchanged, yet the
        // event below still fires.
        if (loc != null && forDrop) loc match {
            case l: VisorDropLocation => dropLocation = l
            case _ =>
        }
        else
            // Index -1 hides the drop indicator.
            dropLocation = new VisorDropLocation(new Point(), -1)

        firePropertyChange("dropLocation", old, dropLocation)
    }

    /**
     * Sent when the tab selection changes in the tabbed pane.
     * This implementation will update focus to requested component.
     *
     * @param e Change event.
     */
    @impl def stateChanged(e: ChangeEvent) {
        e.getSource match {
            case pane: VisorTabbedPane =>
                val tab  = pane.getSelectedComponent

                if (saveFocusedComponent) {
                    // The head is still the previously selected tab here, so the focus owner is
                    // saved under the tab being left.
                    history.headOption foreach {
                        head =>
                            VisorGuiManager.frame.getFocusOwner match {
                                case null =>
                                    // Nothing to remember when no component owns the focus.
                                case root: JRootPane =>
                                    // When the root pane holds focus, the frame's preserved
                                    // component is remembered instead.
                                    focusHistory += head -> VisorGuiManager.frame.preservedFocusedComponent

                                case focusOwner => focusHistory += head -> focusOwner
                            }
                    }
                }
                else
                    saveFocusedComponent = true

                // Moves the new selection to the front of the history.
                if (tab != null)
                    history = Seq(tab) ++ history.filterNot(_ == tab)

                if (restoreFocusComponent) {
                    // Deferred so that focus is asked for after the selection change has finished.
                    VisorGuiUtils.edtInvokeLater {
                        focusHistory.get(tab) match {
                            case Some(comp) => comp.requestFocusInWindow()
                            // A tab with no remembered focus must be a VisorTabbed, or this cast
                            // fails.
                            case _ => tab.asInstanceOf[VisorTabbed].focusDefaultActiveControl()
                        }
                    }
                }
                else
                    restoreFocusComponent = true
            case _ =>
        }
    }

    override def remove(idx: Int) {
        // Removing the selected tab first selects the one before it in the history; other tabs are
        // only dropped from the history.
        if (idx == getSelectedIndex)
            restoreFromHistory()
        else
            history = history.filterNot(_ == getComponentAt(idx))

        super.remove(idx)
    }

    /**
     * The history must not be empty, because tail throws on an empty Seq.
     */
    def restoreFromHistory(restoreFocus: Boolean = true) {
        // Stops the tab being left, usually one about to be removed, from having its focus saved.
        saveFocusedComponent = false
        restoreFocusComponent = restoreFocus
        history = history.tail
        history.headOption foreach { c => setSelectedComponent(c) }
    }

    def updateTooltipForTab(tab: VisorTabbed, tip: String) {
        // The tab is found by its label component.
        setToolTipTextAt(indexOfTabComponent(tab.label), tip)
    }
}

final class VisorDropLocation(
    val pnt: Point,
    val idx: Int
) extends DropLocation(pnt) {
    @volatile var droppable = true
}

final class VisorGhostGlassPane(var tabbedPane: VisorTabbedPane) extends JPanel {
    assert(tabbedPane != null)

    setOpaque(false)

    /**
     * Image drawn under the pointer while a tab is dragged; nothing is drawn while it is null.
     */
    @volatile private[tabs] var draggingGhost: BufferedImage = null

    /**
     * Gets the mouse position relative to this component.
     *
     * @return Mouse position or `null` if mouse not on screen.
     */
    override def getMousePosition(allowChildren: Boolean): Point = {
        // getPointerInfo may give null, for example when there is no mouse; otherwise the screen
        // point is moved into this component's coordinates.
        val pntInfo = MouseInfo.getPointerInfo

        if (pntInfo == null)
            null
        else {
            val pos = pntInfo.getLocation

            pos.translate(-getLocationOnScreen.getX.toInt, -getLocationOnScreen.getY.toInt)

            pos
        }
    }

    override def paintComponent(g: Graphics) {
        val dl = tabbedPane.dropLocation
        val pos = getMousePosition(true)

        // Nothing is painted until both a drop location and a pointer position are known.
        if (dl != null && pos != null) {
            val g2: Graphics2D = g.create().asInstanceOf[Graphics2D]

            try {
                val dl: VisorDropLocation = tabbedPane.dropLocation

                if (dl.idx >= 0) {
                    val rect: Rectangle = calcDropIndicatorRect(tabbedPane, dl)

                    val r: Rectangle = SwingUtilities.convertRectangle(tabbedPane, rect, VisorGhostGlassPane.this)

                    g2.setColor(VisorGhostTab.DROP_INDICATOR_FILL_COLOR)
                    g2.fill(r)
                }

                // Ghost tab.
                if (draggingGhost != null) {
                    // Centres the ghost image on the pointer and draws it at 65% opacity.
                    val xx = pos.getX - draggingGhost.getWidth(this) / 2.0
                    val yy = pos.getY  - draggingGhost.getHeight(this) / 2.0

                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.65f))
                    g2.drawImage(draggingGhost, xx.toInt, yy.toInt, this)
                }
            }
            finally { g2.dispose() }
        }
    }

    /**
     * Draws a line at the gap before tab idx. For idx 2, shift 1 takes tab 1's bounds and puts the
     * line on its right edge, between tabs 1 and 2. For idx 0, it goes on tab 0's left edge, 1
     * pixel outside. For vertical placements the line is horizontal.
     */
    private[this] def calcDropIndicatorRect(tabbedPane: VisorTabbedPane, dl: VisorDropLocation): Rectangle = {
        val i: Int = dl.idx
        val shift: Int = if (i == 0) 0 else 1
        val r: Rectangle = tabbedPane.getBoundsAt(i - shift)
        val tp: Int = tabbedPane.getTabPlacement

        if (tp == SwingConstants.TOP || tp == SwingConstants.BOTTOM)
            new Rectangle(r.x - 1 + r.width * shift, r.y, VisorGhostTab.LINE_WIDTH, r.height)
        else
            new Rectangle(r.x, r.y - 1 + r.height * shift, r.width, VisorGhostTab.LINE_WIDTH)
    }
}

/**
 * Size and colour of the drop line shared by the glass pane.
 */
object VisorGhostTab {
    /** Drop line thickness. */
    private[tabs] final val LINE_WIDTH = 2

    /** Drop indicator color. */
    private[tabs] final val DROP_INDICATOR_FILL_COLOR = Color.GRAY
}
