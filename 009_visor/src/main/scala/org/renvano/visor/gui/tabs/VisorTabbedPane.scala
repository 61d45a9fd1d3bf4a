/*
 * Implements a tab strip whose tabs can be dragged to reorder them, with a drop-location type and
 * a glass pane that paints the drag feedback. A press on an eligible tab records a start point,
 * and once the mouse moves past the platform drag threshold the transfer handler starts a MOVE
 * export. Every changeDropLocation call fires a "dropLocation" property change, which the pane's
 * own listener turns into a repaint of a VisorGhostGlassPane installed as the root glass pane.
 * That glass pane reads dropLocation, asks updateDropLineRect for the indicator bar and draws a
 * translucent ghost image at the pointer. moveTabToPosition does the actual reorder, carrying the
 * tab's title, icon, tooltip, enabled flag and tab component across.
 */
package org.renvano.visor.gui.tabs

import javax.swing._

import java.awt._
import java.awt.dnd._
import java.awt.event._
import java.awt.image._
import java.beans.{PropertyChangeEvent, PropertyChangeListener}

/**
 * Draggable and sortable tabbed pane.
 *
 * @param tabPlacement Placement for tabs.
 * @param canDragFirstTab If `true` then first tab can be dragged.
 */
class VisorTabbedPane(
    tabPlacement: Int = SwingConstants.TOP,
    canDragFirstTab: Boolean = true) extends JTabbedPane(tabPlacement) {
    /** Current drag tab index. */
    @volatile private[tabs] var dragTabIndex = -1

    /** Current drop location. */
    @volatile private[tabs] var dropLocation: VisorDropLocation = null

    /** Internal listener. */
    val mouseLsnr = new MouseAdapter with PropertyChangeListener {
        /** Start mouse coordinate on tab. */
        private var startPnt: Point = null

        override def mousePressed(e: MouseEvent) {
            // With zero or one tab there is nothing to reorder, so clearing startPnt keeps
            // mouseDragged from ever starting a drag.
            if (getTabCount <= 1) {
                startPnt = null

                return
            }

            val tabPt = e.getPoint

            // indexAtLocation gives -1 off any tab; a start point is kept only for an enabled tab
            // with a component, and for tab 0 only when canDragFirstTab is set.
            val idx = indexAtLocation(tabPt.x, tabPt.y)

            // Save index and coordinate if click was on tab.
            startPnt = if (idx >= 0 && isEnabledAt(idx) &&
                getComponentAt(idx) != null && (canDragFirstTab || idx != 0)) tabPt else null
        }

        override def mouseDragged(e: MouseEvent) {
            val tabPnt = e.getPoint

            // The drag starts only once the straight-line distance from the press exceeds the drag
            // threshold; for example, a start of (10,10) and a current point of (13,14) give a
            // distance of 5.
            if (startPnt != null &&
                math.sqrt(math.pow(tabPnt.x - startPnt.x, 2) + math.pow(tabPnt.y - startPnt.y, 2)) >
                    DragSource.getDragThreshold) {
                val src = e.getSource.asInstanceOf[VisorTabbedPane]

                val th = src.getTransferHandler

                // The index comes from the press point, not the current point, because by now the
                // mouse may be over a neighbouring tab.
                dragTabIndex = src.indexAtLocation(startPnt.x, startPnt.y)

                if (!canDragFirstTab && dragTabIndex == 0) dragTabIndex = -1

                th.exportAsDrag(src, e, TransferHandler.MOVE)

                // Clearing lineRect keeps a bar from an earlier drag from being painted.
                lineRect.setRect(0, 0, 0, 0)

                // The glass pane must be visible for the ghost image and drop bar to be painted
                // over the pane.
                src.getRootPane.getGlassPane.setVisible(true)

                // An index of -1 makes updateDropLineRect return null, so this first change only
                // triggers a repaint that shows the ghost, with no bar yet.
                src.changeDropLocation(new VisorDropLocation(tabPnt, -1), null, true)

                // Resetting startPnt means one press starts at most one drag.
                startPnt = null
            }
        }

        def propertyChange(e: PropertyChangeEvent) {
            e.getPropertyName match {
                case "dropLocation" ⇒
                    // Only a VisorGhostGlassPane is repainted; pointing it at this pane lets one
                    // glass pane draw feedback for whichever tabbed pane fired the change.
                    val c = getRootPane.getGlassPane

                    if (c.isInstanceOf[VisorGhostGlassPane]) {
                        val gp = c.asInstanceOf[VisorGhostGlassPane]

                        gp.tabbedPane = VisorTabbedPane.this
                        gp.repaint()
                    }

                case _ ⇒ // No-op
            }
        }
    }

    // Setting a transfer handler makes Swing install a DropTarget, which getDropTarget below
    // relies on, so this must run before the listener is added.
    setTransferHandler(new VisorTabTransferHandler(canDragFirstTab))

    /**
     * Drop target listener.
     */
    private val dtl = new DropTargetAdapter {
        override def dragExit(evt: DropTargetEvent) {
            clearDropLocationPaint()
        }

        override def drop(evt: DropTargetDropEvent) {
            clearDropLocationPaint()
        }

        /**
         * Handles clearing of the DropLocation in the drop target TabbedPane.
         */
        def clearDropLocationPaint() {
            // A null location resets dropLocation to an index -1 placeholder and fires a change,
            // so the glass pane repaints without the bar.
            changeDropLocation(null, null, false)

            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR))
        }
    }

    getDropTarget.addDropTargetListener(dtl)

    addMouseListener(mouseLsnr)
    addMouseMotionListener(mouseLsnr)
    // The same object hears this pane's property changes, so its own "dropLocation" events reach
    // propertyChange.
    addPropertyChangeListener(mouseLsnr)

    /**
     * Move tab to new location.
     *
     * @param prev Old tab index.
     * @param newIdx New tab index.
     */
    def moveTabToPosition(prev: Int, newIdx: Int) {
        // A negative target or the same index leaves the tabs untouched.
        if (newIdx >= 0 && prev != newIdx) {
            val cmp = getComponentAt(prev)
            val tab = getTabComponentAt(prev)
            val str = getTitleAt(prev)
            val icon = getIconAt(prev)
            val tip = getToolTipTextAt(prev)
            val flg = isEnabledAt(prev)

            // newIdx is an insertion point in the old order, and removing prev shifts later tabs
            // left by one; moving tab 1 to drop index 3 inserts at 2, between the old tabs 2 and
            // 3.
            val targetIdx = if (prev > newIdx) newIdx else newIdx - 1

            // The tab's properties are read beforehand because remove discards them.
            remove(prev)
            insertTab(str, icon, cmp, tip, targetIdx)

            setEnabledAt(targetIdx, flg)

            // Only an enabled tab is selected after the move.
            if (flg) setSelectedIndex(targetIdx)

            // insertTab gives the tab a default header, so the saved tab component is reattached
            // afterwards.
            setTabComponentAt(targetIdx, tab)
        }
    }

    /** The rectangle on drop location. */
    private[this] val lineRect = new Rectangle

    /**
     * Returns rectangle enclosing tab area except tab for selected component.
     */
    def getTabAreaBounds: Rectangle = {
        val paneRect = getBounds()

        // The content bounds come from the selected component or, failing that, another tab's
        // component; that area is what gets subtracted from the pane.
        var comp = getSelectedComponent

        var i = 0

        while (comp == null && i < getTabCount) {
            comp = getComponentAt(i)

            i += 1
        }

        val compRect = if (comp == null) new Rectangle() else comp.getBounds

        val tabPlacement = this.getTabPlacement

        // The content size is cut from the side away from the tabs; on TOP a pane 300 high with
        // 260 of content leaves a 40-pixel strip.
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

        // Growing by 2 pixels on every side lets points on the strip's edge still count as inside.
        paneRect.grow(2, 2)

        paneRect
    }

    /**
     * @param pnt Location in the VisorTabbedPane's coordinate.
     * @return Drop location with the index of the tab at the location, the tab count if the location
     *         is in the tab area but not on a tab, or `-1` if the location is outside the tab area.
     */
    def getDropLocationForPoint(pnt: Point): VisorDropLocation = {
        // if tab exist at the point
        for (i <- 0 until getTabCount if getBoundsAt(i).contains(pnt))
            // The first tab whose bounds contain the point gives the drop index.
            return new VisorDropLocation(pnt, i)

        // if tab does not exist
        // If the point is in tab area, index is set to the last tab.
        if (getTabAreaBounds.contains(pnt))
            // Inside the strip but past every tab maps to getTabCount, meaning the drop goes after
            // the last tab.
            new VisorDropLocation(pnt, getTabCount)
        else
            // if the point is not in tab area, set -1 to the index
            new VisorDropLocation(pnt, -1)
    }

    /**
     * Receives notification that source wants to change the drop location.
     *
     * @param loc The new location, or null if no location is currently targeted.
     * @param state An arbitrary state object assigned by the transfer handler.
     * @param forDrop Indicates if the purpose of this call is to inform the component if a drop transfer
     *                is imminent at this location. If forDrop is false then the transfer handler is only notifying
     *                the component to show the potential drop location feedback, but there is no imminent drop.
     */
    def changeDropLocation(loc: TransferHandler.DropLocation, state: Object, forDrop: Boolean) {
        val old = dropLocation

        // A null location or a call that is not for a drop is stored as an index -1 location
        // rather than null, so the ghost keeps painting but no bar is shown.
        if (loc == null || !forDrop)
            dropLocation = new VisorDropLocation(new Point, -1)
        else
            loc match {
                case l: VisorDropLocation ⇒ dropLocation = l
                // A location of another type leaves dropLocation as it was, though the change
                // event below still fires.
                case _ ⇒ // Other location types are ignored.
            }

        firePropertyChange("dropLocation", old, dropLocation)
    }

    /**
     * Update drop rectangle.
     *
     * @return droppable rectangle or `null`.
     */
    def updateDropLineRect(): Rectangle = {
        if (dropLocation == null || !dropLocation.droppable)
            return null

        val i = dropLocation.index

        if (i < 0) {
            this.lineRect.setRect(0, 0, 0, 0)

            null
        }
        else {
            // Index 0 puts the bar on the leading edge of the first tab; any other index puts it
            // on the trailing edge of tab i-1, which also covers i equal to the tab count. On TOP
            // with i=2 and tab 1 at x=100, width 80, the bar starts at x=179 and is 2 wide.
            val r = getBoundsAt(if (i == 0) 0 else i - 1)

            if (this.getTabPlacement == SwingConstants.TOP || this.getTabPlacement == SwingConstants.BOTTOM)
                lineRect.setRect(r.x - (VisorTabbedPane.LINE_WIDTH / 2.0d) + r.width * (if (i == 0) 0 else 1),
                    r.y, VisorTabbedPane.LINE_WIDTH, r.height)
            else
                // Side placements apply the same rule along the y axis, giving a horizontal bar as
                // wide as the tab.
                lineRect.setRect(r.x, r.y - (VisorTabbedPane.LINE_WIDTH / 2.0d) + r.height * (if (i == 0) 0 else 1),
                    r.width, VisorTabbedPane.LINE_WIDTH)

            lineRect
        }
    }
}

/**
 * Companion object for [[VisorTabbedPane]].
 */
object VisorTabbedPane {
    /** Droppable rectangle width. */
    final val LINE_WIDTH = 2

    /** Fill color for drop indicator. */
    final val DROP_INDICATOR_FILL_COLOR = Color.GRAY
}

/**
 * Drop location implementation.
 *
 * @param pnt Point.
 * @param index Index.
 */
final class VisorDropLocation(private[tabs] val pnt: Point, private[tabs] val index: Int)
    extends TransferHandler.DropLocation(pnt) {
    /** Whether or not this location accepts the drop. */
    @volatile private[tabs] var droppable = true
}

/**
 * Special glass pane to show image drag.
 *
 * @param tabbedPane Tabbed pane.
 */
final class VisorGhostGlassPane(var tabbedPane: VisorTabbedPane) extends JPanel {
    /** Dragging image. */
    @volatile private[tabs] var draggingGhost: BufferedImage = null

    // Non-opaque, so the window beneath shows through everywhere it does not paint.
    setOpaque(false)

    /**
     * @param allowChildren Ignored.
     * @return Mouse position, or `null` when there is no pointer info.
     */
    override def getMousePosition(allowChildren: Boolean): Point = {
        // Screen pointer coordinates are shifted by the pane's screen origin to give a point in
        // this pane's coordinates.
        val res = Option(MouseInfo.getPointerInfo).map(_.getLocation).orNull

        if (res != null)
            res.translate(-getLocationOnScreen.getX.toInt, -getLocationOnScreen.getY.toInt)

        res
    }

    override def paintComponent(g: Graphics) {
        val dl = tabbedPane.dropLocation
        val pos = getMousePosition(true)

        // Without a drop location or a pointer position only default painting happens.
        if (dl == null || pos == null) {
            super.paintComponent(g)

            return
        }

        // A copy of the Graphics is used so the alpha composite set below does not leak to other
        // painting; it is disposed in finally.
        val g2 = g.create().asInstanceOf[Graphics2D]

        try {
            val dl = tabbedPane.dropLocation
            val pos = getMousePosition(true)

            if (dl == null || pos == null) return

            val rect = tabbedPane.updateDropLineRect()

            if (rect != null && dl.droppable) {
                // The bar is computed in tabbed-pane coordinates and must be converted into this
                // pane's coordinates before filling.
                val r = SwingUtilities.convertRectangle(tabbedPane, rect, this)

                g2.setColor(VisorTabbedPane.DROP_INDICATOR_FILL_COLOR)

                g2.fill(r)
            }

            if (draggingGhost != null) {
                // The ghost is centred on the pointer and raised one pixel; a 100x20 image with
                // the pointer at (300,50) is drawn at (250,39).
                val xx = pos.getX - (draggingGhost.getWidth(this) / 2.0d)
                val yy = pos.getY - (draggingGhost.getHeight(this) / 2.0d) - 1

                // Source-over at 0.65 alpha draws the ghost partly transparent.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.65f))
                g2.drawImage(draggingGhost, xx.toInt, yy.toInt, this)
            }
        }
        finally {
            g2.dispose()
        }
    }

}
