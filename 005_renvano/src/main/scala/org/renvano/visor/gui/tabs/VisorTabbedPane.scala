/*
 * Adds drag-and-drop reordering of tabs and a most-recent-first selection history to a
 * JTabbedPane. A mouse press records a start point when the pressed tab may move. Moving past the
 * system drag threshold sets dragTabIndex, starts a MOVE export through the transfer handler,
 * shows the glass pane and stores a drop location. Every changeDropLocation call fires a
 * "dropLocation" property change, which mouseLsnr turns into a repaint of a VisorGhostGlassPane.
 * That pane reads dropLocation and updateDropLineRect to draw the indicator line and the ghost
 * image. Selection changes and tab removals keep history in step.
 */
package org.renvano.visor.gui.tabs

import java.awt._
import java.awt.dnd._
import java.awt.event._
import java.awt.image.BufferedImage
import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import javax.swing._
import javax.swing.event.{ChangeEvent, ChangeListener}
import javax.swing.TransferHandler.DropLocation

import org.renvano.grid.util.scala.impl

import scala.math._

object VisorTabbedPane {
    /** Width of the drop indicator line. */
    private[tabs] final val LINE_WIDTH = 2

    /** Color of the drop indicator line. */
    private[tabs] final val DROP_INDICATOR_FILL_COLOR = Color.GRAY
}

import VisorTabbedPane._

/**
 * Tabbed pane with drag and drop of tabs and history of selected tabs.
 *
 * @param tabPlacement Placement.
 * @param canDragFirstTab If `false` first tab cannot be dragged.
 */
class VisorTabbedPane(
    private[this] val tabPlacement: Int = SwingConstants.TOP,
    private[this] val canDragFirstTab: Boolean = true) extends JTabbedPane(tabPlacement) with ChangeListener {
    /** Index of the dragged tab or `-1`. */
    @volatile private[tabs] var dragTabIndex: Int = -1

    /** Current drop location. */
    @volatile private[tabs] var dropLocation: VisorDropLocation = null

    /** Bounds of the drop indicator line. */
    private[this] val lineRect: Rectangle = new Rectangle()

    /** Selected components, most recent first. */
    var history: Seq[Component] = Seq.empty[Component]

    // Install change listener to support history.
    addChangeListener(this)

    /**
     * Clears drop location when drop is finished or drag leaves the pane.
     */
    private val dtl = new DropTargetAdapter {
        override def drop(evt: DropTargetDropEvent) {
            clearDropLocationPaint()
        }

        override def dragExit(evt: DropTargetEvent) {
            clearDropLocationPaint()
        }

        // forDrop = false makes changeDropLocation store a fresh location with index -1, so
        // updateDropLineRect zeroes the line and the fired property change repaints the glass pane
        // without the indicator.
        def clearDropLocationPaint() {
            changeDropLocation(null, null, forDrop = false)

            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR))
        }
    }

    setTransferHandler(new VisorTabTransferHandler(canDragFirstTab))

    getDropTarget.addDropTargetListener(dtl)

    /**
     * Starts tab drag and repaints glass pane on drop location change.
     */
    val mouseLsnr = new MouseAdapter with PropertyChangeListener {
        /** Point where drag may start. */
        private var startPnt: Point = null

        override def mousePressed(e: MouseEvent) {
            // With one tab or none there is nothing to reorder, so no start point is kept and no
            // drag can begin.
            if (getTabCount <= 1)
                startPnt = null
            else {
                val tabPt = e.getPoint

                val idx: Int = indexAtLocation(tabPt.x, tabPt.y)

                startPnt =
                    // A drag may start only on an enabled tab that has a content component, and
                    // never on tab 0 when canDragFirstTab is false.
                    if (idx >= 0 && isEnabledAt(idx) && getComponentAt(idx) != null && (canDragFirstTab || idx != 0))
                        tabPt
                    else
                        null
            }
        }

        override def mouseDragged(e: MouseEvent) {
            val tabPnt: Point = e.getPoint

            // Euclidean distance from the press point. For example, a press at (10,5) and a
            // pointer at (13,9) give a distance of 5, which must exceed the platform threshold.
            if (startPnt != null
                && sqrt(pow(tabPnt.x - startPnt.x, 2) + pow(tabPnt.y - startPnt.y, 2)) > DragSource.getDragThreshold) {
                val src = e.getSource.asInstanceOf[VisorTabbedPane]
                val th: TransferHandler = src.getTransferHandler

                // The index comes from the press point, not the current point, so the tab that was
                // pressed is the one dragged even after the pointer has left it.
                dragTabIndex = src.indexAtLocation(startPnt.x, startPnt.y)

                if (!canDragFirstTab && dragTabIndex == 0)
                    dragTabIndex = -1

                th.exportAsDrag(src, e, TransferHandler.MOVE)

                lineRect.setRect(0, 0, 0, 0)

                src.getRootPane.getGlassPane.setVisible(true)

                // Index -1 means no indicator line is drawn yet; the property change this fires
                // causes the first glass pane repaint.
                src.changeDropLocation(new VisorDropLocation(tabPnt, -1), null, forDrop = true)

                // Clearing the start point means one press starts at most one drag.
                startPnt = null
            }
        }

        def propertyChange(e: PropertyChangeEvent) {
            val propName: String = e.getPropertyName

            if ("dropLocation" == propName) {
                val c: Component = VisorTabbedPane.this.getRootPane.getGlassPane

                c match {
                    case pane: VisorGhostGlassPane =>
                        // Pointing the shared glass pane at this pane makes it paint for whichever
                        // tabbed pane fired the change.
                        pane.tabbedPane = VisorTabbedPane.this

                        pane.repaint()
                    case _ => /* No-op. */
                }
            }
        }
    }

    addMouseListener(mouseLsnr)
    addMouseMotionListener(mouseLsnr)
    addPropertyChangeListener(mouseLsnr)

    /**
     * newIdx is a gap position counted before removal. Removing prev shifts the later tabs left,
     * so a rightward move lands one lower. With 4 tabs, moving 0 to gap 3 removes tab 0 and
     * inserts at 2, right after the old tab 2. Title, icon, tip, enabled flag and tab component
     * are read before remove, because remove discards them. remove is the overridden one, so
     * history is updated too.
     */
    private[tabs] def moveTabToPosition(prev: Int, newIdx: Int): Unit = {
        if (newIdx >= 0 && prev != newIdx) {
            val cmp: Component = getComponentAt(prev)
            val tab: Component = getTabComponentAt(prev)
            val str: String = getTitleAt(prev)
            val icon: Icon = getIconAt(prev)
            val tip: String = getToolTipTextAt(prev)
            val flg: Boolean = isEnabledAt(prev)

            val targetIdx: Int = if (prev > newIdx) newIdx else newIdx - 1

            remove(prev)
            insertTab(str, icon, cmp, tip, targetIdx)
            setEnabledAt(targetIdx, flg)

            // Only an enabled tab is selected after the move.
            if (flg)
                setSelectedIndex(targetIdx)

            setTabComponentAt(targetIdx, tab)
        }
    }

    /**
     * @return Bounds of the area with tabs.
     */
    private[tabs] def getTabAreaBounds: Rectangle = {
        // Takes the pane bounds minus the content area of the selected component, or of the first
        // component found, so that only the tab strip remains.
        val paneRect: Rectangle = getBounds

        var comp: Component = getSelectedComponent

        if (comp == null) {
            var i: Int = 0

            while (comp == null && i < getTabCount) {
                comp = getComponentAt(i)

                i += 1
            }
        }

        // With no component, an empty rectangle leaves the whole pane counted as tab area.
        val compRect: Rectangle = if (comp != null) comp.getBounds else new Rectangle()

        val tabPlacement: Int = getTabPlacement

        tabPlacement match {
            case SwingConstants.TOP =>
                // For TOP placement, a pane 300 high with content 270 high leaves a tab strip 30
                // high.
                paneRect.height -= compRect.height

            case SwingConstants.BOTTOM =>
                paneRect.y = compRect.y + compRect.height
                paneRect.height -= compRect.height

            case SwingConstants.LEFT =>
                paneRect.width -= compRect.width

            case SwingConstants.RIGHT =>
                paneRect.x = paneRect.x + compRect.x + compRect.width
                paneRect.width -= compRect.width

            case _ => /* No-op. */
        }

        // Grows the area by 2 pixels on every side so drops just outside the strip still count.
        paneRect.grow(2, 2)

        paneRect
    }

    /**
     * @param pnt Point to convert to drop location.
     * @return Drop location for given point.
     */
    private[tabs] def getDropLocationForPoint(pnt: Point): VisorDropLocation = {
        // Returns the index of the tab under the point. A point in the tab area but not on a tab
        // gives getTabCount, meaning append at the end. Any other point gives -1.
        var i = 0

        while (i < getTabCount) {
            if (getBoundsAt(i).contains(pnt))
                return new VisorDropLocation(pnt, i)

            i += 1
        }

        if (getTabAreaBounds.contains(pnt))
            new VisorDropLocation(pnt, getTabCount)
        else
            new VisorDropLocation(pnt, -1)
    }

    /**
     * @param loc Drop location.
     * @param state State to restore if drop location was a drop target.
     * @param forDrop Flag whether changing is for real drop.
     */
    private[tabs] def changeDropLocation(loc: DropLocation, state: AnyRef, forDrop: Boolean): Unit = {
        // The previous value is kept so that listeners receive both old and new locations.
        val old: VisorDropLocation = dropLocation

        if (loc == null || !forDrop)
            dropLocation = new VisorDropLocation(new Point(), -1)
        else {
            loc match {
                // Other DropLocation types leave the current value unchanged, though the event is
                // still fired.
                case dl: VisorDropLocation => dropLocation = dl

                case _ => /* No-op. */
            }
        }

        firePropertyChange("dropLocation", old, dropLocation)
    }

    /**
     * Places the line on the left edge of tab 0 when the index is 0, otherwise on the right edge
     * of tab i-1. For i = 2 with tab 1 at x=100 and width 80, the line starts at x=179 with width
     * 2, centred on the boundary at 180. The returned rectangle is the shared lineRect and is
     * overwritten on each call.
     */
    private[tabs] def updateDropLineRect(): Rectangle = {
        if (dropLocation != null && dropLocation.droppable) {
            val i: Int = dropLocation.index

            if (i < 0) {
                lineRect.setRect(0, 0, 0, 0)

                return null
            }

            val r: Rectangle = getBoundsAt(if (i == 0) 0 else i - 1)

            if (getTabPlacement == SwingConstants.TOP || getTabPlacement == SwingConstants.BOTTOM)
                lineRect.setRect(r.x - LINE_WIDTH / 2 + r.width * (if (i == 0) 0 else 1), r.y, LINE_WIDTH, r.height)
            else
                lineRect.setRect(r.x, r.y - LINE_WIDTH / 2 + r.height * (if (i == 0) 0 else 1), r.width, LINE_WIDTH)

            lineRect
        }
        else
            null
    }

    @impl def stateChanged(e: ChangeEvent) {
        e.getSource match {
            case pane: VisorTabbedPane =>
                val tab = pane.getSelectedComponent

                // Moves the newly selected component to the front and drops its earlier entry, so
                // each component appears at most once.
                if (tab != null)
                    history = Seq(tab) ++ history.filterNot(_ == tab)

            case _ => /* No-op. */
        }
    }

    override def remove(idx: Int) {
        // When the selected tab is being removed, its history predecessor is selected before
        // super.remove runs.
        if (idx == getSelectedIndex)
            restoreFromHistory()
        else
            history = history.filterNot(_ == getComponentAt(idx))

        super.remove(idx)
    }

    /**
     * Restore last selected tab from history.
     */
    def restoreFromHistory() {
        // The head is taken to be the current selection, so dropping it makes the previous
        // selection the new head.
        history = history.tail

        history.headOption.foreach(setSelectedComponent)
    }
}

/**
 * Drop location of a dragged tab.
 */
final class VisorDropLocation(
    private[tabs] val pnt: Point,
    private[tabs] val index: Int) extends TransferHandler.DropLocation(pnt) {
    /**
     * The indicator line is drawn only while this flag is true.
     */
    @volatile private[tabs] var droppable: Boolean = true
}

/**
 * Glass pane that paints drop indicator and ghost image of a dragged tab.
 *
 * @param tabbedPane Tabbed pane with dragged tab.
 */
final class VisorGhostGlassPane(var tabbedPane: VisorTabbedPane) extends JPanel {
    // Non-opaque, so the window below shows through everywhere except the painted indicator and
    // ghost.
    setOpaque(false)

    /**
     * @return Mouse position relative to this pane, or `null` when there is no pointer info.
     */
    override def getMousePosition(allowChildren: Boolean): Point = {
        // Uses the global pointer position converted to this pane's coordinates, so it does not
        // depend on this pane receiving mouse events.
        val res = Option(MouseInfo.getPointerInfo).map(_.getLocation).orNull

        if (res != null)
            res.translate(- getLocationOnScreen.getX.toInt, - getLocationOnScreen.getY.toInt)

        res
    }

    /**
     * Ghost image painted at the pointer; when it is null, only the indicator line is drawn.
     */
    @volatile private[tabs] var draggingGhost: BufferedImage = null

    override def paintComponent(g: Graphics) {
        val dl = tabbedPane.dropLocation
        val pos = getMousePosition(allowChildren = true)

        if (dl != null && pos != null) {
            // A copy of the graphics context keeps the composite change from leaking, and it is
            // disposed in the finally block.
            val g2 = g.create.asInstanceOf[Graphics2D]

            try {
                val dl = tabbedPane.dropLocation
                val pos = getMousePosition(allowChildren = true)

                if (dl != null && pos != null) {
                    val rect: Rectangle = tabbedPane.updateDropLineRect()

                    if (rect != null && dl.droppable) {
                        // The line rectangle is in tabbed pane coordinates and must be converted
                        // to this pane's coordinates.
                        val r = SwingUtilities.convertRectangle(tabbedPane, rect, this)

                        g2.setColor(DROP_INDICATOR_FILL_COLOR)
                        g2.fill(r)
                    }

                    if (draggingGhost != null) {
                        // Centres the image on the pointer. An 80x20 image at pointer (200,100) is
                        // drawn at (160,89).
                        val xx = pos.getX - draggingGhost.getWidth(this) / 2.0d
                        val yy: Double = pos.getY - draggingGhost.getHeight(this) / 2.0d - 1

                        // Draws the ghost at 65% opacity.
                        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.65f))
                        g2.drawImage(draggingGhost, xx.toInt, yy.toInt, this)
                    }
                }
            }
            finally  {
                g2.dispose()
            }
        }
        else
            // With no drop location or pointer position, falls back to default panel painting.
            super.paintComponent(g)
    }
}
