/*
 * Lets the user reorder tabs of a VisorTabbedPane by dragging them, built on Swing's
 * TransferHandler. exportAsDrag checks the requested action, installs a ghost glass pane and
 * passes the mouse event to a gesture recognizer, whose VisorDragHandler starts the drag with a
 * transferable that carries the source pane itself. While the drag is over a pane, canImport works
 * out the drop index and updates the cursor and the drop highlight; importData then moves the tab,
 * and exportDone resets the cursor, highlight and ghost. The shared dragInProc flag is set when
 * the gesture starts and cleared when the drag ends, and canImport accepts nothing while it is
 * false.
 */
package org.renvano.visor.gui.tabs

import java.awt._
import image.BufferedImage
import java.awt.datatransfer._
import java.awt.dnd._
import java.awt.event._
import javax.swing.TransferHandler.TransferSupport
import javax.activation.{DataHandler, ActivationDataFlavor}
import javax.swing.{TransferHandler, JComponent}
import org.renvano.visor.utils.VisorDebug
import org.renvano.grid.util.GridUtils._

/**
 * Tabbed pane drag and drop implementation.
 *
 * @param canDragFirstTab If 'true' first tab in pane will be draggable.
 */
final class VisorTabTransferHandler(canDragFirstTab: Boolean = true) extends TransferHandler {
    /**
     * The JVM-local object reference MIME type lets the transfer hand over the pane object itself
     * rather than a serialized copy.
     */
    private[this] val FLV = new ActivationDataFlavor(
        "application/x-java-jvm-local-objectref;class=" + classOf[VisorTabbedPane].getName,
        "Visor Tabbed Pane")

    // Glass pane to show ghost image while dragging.
    private[this] var glassPane: VisorGhostGlassPane = null

    // Drag gesture recognizer.
    private[this] var recognizer: VisorDragGestureRecognizer = null

    /**
     * Read once; when true, the platform draws the drag image and the glass pane ghost image is
     * never assigned.
     */
    private[this] val IS_DRAG_IMAGE_SUPPORTED = DragSource.isDragImageSupported

    /**
     * Set in dragGestureRecognized and cleared in dragDropEnd or when startDrag throws, so only
     * drags started by this handler can be imported.
     */
    private[this] var dragInProc  = false

    /**
     * Only MOVE is offered, so the mask test in exportAsDrag turns a COPY or LINK request into
     * NONE.
     */
    override def getSourceActions(c: JComponent) = TransferHandler.MOVE

    override protected def createTransferable(c: JComponent) = {
        val src: VisorTabbedPane = c match {
            case tp: VisorTabbedPane =>
                tp
            case _ =>
                null
        }

        // Every flavor request returns the source pane, which canImport and importData compare
        // with the target.
        new DataHandler(c, FLV.getMimeType) {
            override def getTransferDataFlavors = Array[DataFlavor](FLV)

            override def getTransferData(flv: DataFlavor) = {
                src
            }
        }
    }

    /**
     * Runs after both successful and failed drags, clearing the drop indicator, hiding the ghost
     * and restoring the default cursor.
     */
    override protected def exportDone(
        c: JComponent,
        data: Transferable,
        act: Int) {
        val src = c.asInstanceOf[VisorTabbedPane]

        src.changeDropLocation(null, false)
        src.repaint()

        if (glassPane != null)
            glassPane.setVisible(false)

        src.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR))
    }

    override def canImport(sup: TransferSupport): Boolean = {
        // isDrop is false for clipboard pastes, so only live drag-and-drop reaches the index
        // logic.
        if (dragInProc && sup.isDrop && sup.isDataFlavorSupported(FLV)) {
            sup.setDropAction(TransferHandler.MOVE)

            val tdl = sup.getDropLocation
            val pnt = tdl.getDropPoint
            val target = sup.getComponent.asInstanceOf[VisorTabbedPane]
            val dl = target.getDropLocationForPoint(pnt)
            val idx = dl.idx

            var isDroppable = false

            // Nothing can be dropped before the first tab unless the first tab is draggable.
            if (!canDragFirstTab && idx == 0)
                return false

            try {
                val src = sup.getTransferable.getTransferData(FLV).asInstanceOf[VisorTabbedPane]

                if (target == src)
                    // With tab 2 being dragged, indices 2 and 3 are the gaps on either side of it
                    // and would leave the order unchanged, so only other gaps such as 1 or 4 are
                    // droppable; drags from another pane stay not droppable.
                    isDroppable = idx >= 0 && idx != target.dragTabIdx && idx != target.dragTabIdx + 1
            } catch {
                case e: Exception => VisorDebug.printStackTrace(e)
            }

            if (glassPane != null) {
                glassPane.setVisible(false)
                // Puts the glass pane on the target's root pane on each call, hidden first.
                target.getRootPane.setGlassPane(glassPane)
            }

            val c = if (isDroppable) DragSource.DefaultMoveDrop else DragSource.DefaultMoveNoDrop

            glassPane.setCursor(c)
            glassPane.setVisible(true)
            target.setCursor(c)

            dl.droppable = isDroppable

            sup.setShowDropLocation(isDroppable)

            // Stores the location in the pane so importData can read its index later.
            target.changeDropLocation(dl, isDroppable)

            isDroppable
        }
        else
            false
    }

    override def importData(sup: TransferSupport) = {
        // Calling canImport again refreshes the stored drop location for the final drop point
        // before the move.
        if (canImport(sup)) {
            val target = sup.getComponent.asInstanceOf[VisorTabbedPane]

            try {
                val src = sup.getTransferable.getTransferData(FLV).asInstanceOf[VisorTabbedPane]

                if (target == src)
                    // The destination index comes from the dropLocation that changeDropLocation
                    // stored during canImport.
                    src.moveTabToPosition(src.dragTabIdx, target.dropLocation.idx)

                true
            }
            catch {
                case e: Exception =>
                    VisorDebug.printStackTrace(e)

                    false
            }
        }
        else
            false
    }

    /**
     * Paints the whole pane into an ARGB image and crops out the dragged tab's bounds.
     */
    private def makeDragTabImage(tp: VisorTabbedPane): BufferedImage = {
        assert(tp.dragTabIdx >= 0)

        val rect = tp.getBoundsAt(tp.dragTabIdx)
        val img = new BufferedImage(tp.getWidth, tp.getHeight,
            BufferedImage.TYPE_INT_ARGB)
        val g = img.getGraphics

        tp.paint(g)

        g.dispose()

        // Rearrange sub-image of dragging tab if it goes
        // outside of the tabbed pane's bounds.
        if (rect.x < 0)
            // Clamping example: a tab rect at x=-3 is shifted to x=0; with a pane 200 wide, a rect
            // at x=150 with width 80 has its width cut to 50.
            rect.translate(-rect.x, 0)

        if (rect.y < 0)
            rect.translate(0, -rect.y)

        if (rect.x + rect.width > img.getWidth)
            rect.width = img.getWidth - rect.x

        if (rect.y + rect.height > img.getHeight)
            rect.height = img.getHeight - rect.y

        // For every tab but the first, one pixel is dropped from the left edge of the crop.
        if (tp.dragTabIdx > 0) {
            rect.x += 1
            rect.width -= 1
        }

        img.getSubimage(rect.x, rect.y, rect.width, rect.height)
    }

    override def exportAsDrag(comp: JComponent, evt: InputEvent, act: Int) {
        val srcActions = getSourceActions(comp)
        var tmpAct = act

        // The drag is refused when the event is not a mouse event, the action is not COPY, MOVE or
        // LINK, or the action is not among the source actions.
        if (!(evt.isInstanceOf[MouseEvent]) || (tmpAct != TransferHandler.COPY &&
            tmpAct != TransferHandler.MOVE && tmpAct != TransferHandler.LINK) ||
            (srcActions & tmpAct) == 0) {
            tmpAct = TransferHandler.NONE
        }

        if (tmpAct != TransferHandler.NONE) {
            val src = comp.asInstanceOf[VisorTabbedPane]

            // The glass pane is created once, for the first source pane, and reused for later
            // drags.
            if (glassPane == null) {
                glassPane = new VisorGhostGlassPane(src)

                comp.getRootPane.setGlassPane(glassPane)
            }

            if (src.dragTabIdx >= 0) {
                if (!IS_DRAG_IMAGE_SUPPORTED)
                    glassPane.draggingGhost = makeDragTabImage(src)

                comp.getRootPane.getGlassPane.setVisible(true)
            }

            if (recognizer == null)
                // The recognizer is created on first use and reused for later gestures.
                recognizer = new VisorDragGestureRecognizer(new VisorDragHandler)

            recognizer.gestured(comp, evt.asInstanceOf[MouseEvent], srcActions, tmpAct)
        }
        else
            exportDone(comp, null, TransferHandler.NONE)
    }

    /**
     * Handler that starts and finishes tab dragging.
     */
    private class VisorDragHandler extends DragSourceAdapter with DragGestureListener {
        /**
         * Drag gesture recognized.
         *
         * @param evt Drag gesture event.
         */
        def dragGestureRecognized(evt: DragGestureEvent) {
            val tp = evt.getComponent.asInstanceOf[VisorTabbedPane]
            val t = createTransferable(tp)

            dragInProc = true

            try {
                if (t != null)
                    if (IS_DRAG_IMAGE_SUPPORTED) {
                        val origin = evt.getDragOrigin
                        val rect = tp.getBoundsAt(tp.dragTabIdx)
                        // The image offset flips sign by platform: with origin (50,10) and tab
                        // corner (30,0), Windows gets (20,10) and other systems get (-20,-10).
                        val pnt = if (isWindows)
                            new Point(origin.x - rect.x, origin.y - rect.y)
                        else
                            new Point(rect.x - origin.x, rect.y - origin.y)

                        evt.startDrag(null, makeDragTabImage(tp), pnt, t, this)
                    }
                    else {
                        evt.startDrag(null, t, this)
                    }
                else
                    exportDone(tp, t, TransferHandler.NONE)
            }
            catch {
                // Catches any Throwable, including a refused startDrag, clears the flag and resets
                // the UI so no stale drag state remains.
                case e: Throwable =>
                    VisorDebug.printStackTrace(e)

                    dragInProc = false

                    exportDone(tp, t, TransferHandler.NONE)
            }
        }

        /**
         * Drag operation ended.
         *
         * @param evt Drag source drop event.
         */
        override def dragDropEnd(evt: DragSourceDropEvent) {
            val dsc = evt.getDragSourceContext
            val c = dsc.getComponent.asInstanceOf[JComponent]

            // Only a successful drop reports its real action; otherwise NONE is passed.
            if (evt.getDropSuccess)
                exportDone(c, dsc.getTransferable, evt.getDropAction)
            else
                exportDone(c, dsc.getTransferable, TransferHandler.NONE)

            // Cleared after exportDone, so canImport rejects any further drop events from this
            // drag.
            dragInProc = false
        }
    }
}
