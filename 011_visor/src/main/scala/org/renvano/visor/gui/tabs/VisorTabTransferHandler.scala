/*
 * Runs drag-and-drop reordering of tabs inside a VisorDraggableTabbedPane. exportAsDrag passes the
 * mouse event to a gesture recognizer that is created once and reused. The recognizer's listener
 * builds the transferable, sets dragInProc and starts the AWT drag, with a tab image if the
 * platform supports drag images and a ghost image on the glass pane if not. During the drag,
 * canImport checks the drop index and updates the cursor, glass pane and drop location, and
 * importData moves the tab. exportDone resets that feedback, and dragDropEnd clears dragInProc,
 * the flag that canImport depends on.
 */
package org.renvano.visor.gui.tabs

import java.awt.datatransfer.{DataFlavor, Transferable}
import java.awt.dnd._
import java.awt.event.{InputEvent, MouseEvent}
import java.awt.image.BufferedImage
import java.awt.{Cursor, Point}

import javax.activation.{ActivationDataFlavor, DataHandler}
import javax.swing.{JComponent, TransferHandler}

import org.apache.ignite.internal.util.IgniteUtils
import org.renvano.visor.utils.VisorDebug

/**
  * ****************************************************************************************
  *  An implementation of DnD for the tabs in a tabbed-pane.
  *  A generic transfer handler for drag and drop support.
  *  Data to transfer is the whole tabbed pane itself
  * ****************************************************************************************
  */
final class VisorTabTransferHandler(
    canDragFirstTab: Boolean = true) extends TransferHandler {
    /** Local Object Flavor. */
    private[this] final val FLV = new ActivationDataFlavor(
        "application/x-java-jvm-local-objectref;class=" + classOf[VisorDraggableTabbedPane].getName,
        "Visor Tabbed Pane"
    )

    /** Glass pane used to display the drag. */
    private[this] var glassPane: VisorGhostGlassPane = _

    /** Drag gesture recognizer. */
    private[this] var recognizer: VisorDragGestureRecognizer = _

    // Read once per handler: when true the tab image goes to startDrag, otherwise it is drawn as a
    // ghost on the glass pane.
    private [this] final val IS_DRAG_IMAGE_SUPPORTED = DragSource.isDragImageSupported

    /** Dragging indicator flag. */
    private[this] var dragInProc: Boolean = false

    /**
      * {@inheritDoc}
      */
    override def getSourceActions(c: JComponent): Int = {
        // Only MOVE is offered, so in exportAsDrag a COPY or LINK request gives (MOVE & act) == 0
        // and the drag is refused.
        TransferHandler.MOVE
    }

    /**
      * {@inheritDoc}
      */
    override protected def createTransferable(c: JComponent) = {
        // Clear.
        val src = c match {
          case tabbedPane: VisorDraggableTabbedPane => tabbedPane

          // Any other component gives a null source; the transferable is still built, and its
          // getTransferData then returns null.
          case _ => null
        }

        // Make up.
        new DataHandler(c, FLV.getMimeType) {
            override def getTransferDataFlavors: Array[DataFlavor] = {
                Array(FLV)
            }

            /**
              * Returns the tabbed pane being dragged.
              */
            override def getTransferData(flv: DataFlavor): VisorDraggableTabbedPane = {
                // The pane is returned whatever flavor is asked for.
                src
            }
        }
    }

    /**
      * {@inheritDoc}
      */
    override protected def exportDone(c: JComponent, data: Transferable, act: Int) {
        val src = c.asInstanceOf[VisorDraggableTabbedPane]

        // Runs for successful, failed and refused drags alike, the last with null data.
        src.changeDropLocation(null, false)
        src.repaint()

        // glassPane stays null until the first accepted exportAsDrag.
        if (glassPane != null)
            glassPane.setVisible(false)

        src.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR))
    }

    /**
      * {@inheritDoc}
      */
    override def canImport(sup: TransferHandler.TransferSupport): Boolean = {
        // Early check (smoke).
        if (!dragInProc || !sup.isDrop || !sup.isDataFlavorSupported(FLV))
            // dragInProc is set only in dragGestureRecognized, so drags that did not start from
            // this handler are rejected here, as are non-drop transfers and other flavors.
            return false

        sup.setDropAction(TransferHandler.MOVE)

        // Check the drop target.
        val tdl = sup.getDropLocation
        val pnt = tdl.getDropPoint
        val target = sup.getComponent.asInstanceOf[VisorDraggableTabbedPane]
        val dl = target.getDropLocationForPoint(pnt)
        val idx = dl.idx
        var isDroppable = false

        // Forbid to drop on index of the first tab if it's undroppable.
        if (!canDragFirstTab && idx == 0)
            // With canDragFirstTab false, index 0 is never a target, so no tab can be placed
            // before the first.
            return false

        try {
            val src = sup.getTransferable.getTransferData(FLV).asInstanceOf[VisorDraggableTabbedPane]

            // Only drops within the same pane can be accepted. When dragging tab 2, indexes 2 and
            // 3 would leave it in place and are refused, index 0 is accepted and a negative index
            // is refused.
            if (target == src) {
                // Forbid dropping so that the tab keeps its position.
                isDroppable = idx >= 0 && idx != target.dragTabIdx && idx != target.dragTabIdx + 1
            }
        }
        catch {
            // If reading the source fails, isDroppable stays false; the cursor and drop location
            // are still updated below.
            case e: Exception => VisorDebug.printStackTrace(e)
        }

        if (glassPane != null) {
            glassPane.setVisible(false)

            // Moves the glass pane onto the target's root pane, in case it was installed on
            // another window.
            target.getRootPane.setGlassPane(glassPane)
        }

        // The same cursor is set on the glass pane and on the target pane.
        val cursor = if (isDroppable) DragSource.DefaultMoveDrop else DragSource.DefaultMoveNoDrop

        glassPane.setCursor(cursor)

        glassPane.setVisible(true)

        target.setCursor(cursor)

        // The result is stored on the drop location; importData later reads
        // target.dropLocation.idx for the move.
        dl.droppable = isDroppable

        sup.setShowDropLocation(isDroppable)

        target.changeDropLocation(dl, isDroppable)

        isDroppable
    }

    /**
      * {@inheritDoc}
      */
    override def importData(sup: TransferHandler.TransferSupport): Boolean = {
        // Check.
        if (!canImport(sup))
            // Runs the full check again, which also refreshes the cursor and drop location.
            return false

        val target = sup.getComponent.asInstanceOf[VisorDraggableTabbedPane]

        try {
            val src = sup.getTransferable.getTransferData(FLV).asInstanceOf[VisorDraggableTabbedPane]

            // When the panes differ nothing moves, yet true is returned; canImport already rejects
            // that case.
            if (target == src)
               src.moveTabToPosition(src.dragTabIdx, target.dropLocation.idx)

            return true
        }
        catch {
            // A failing transfer lookup is logged and reported as a failed import.
            case e: Exception =>
                VisorDebug.printStackTrace(e)
        }

        false
    }

    /**
      * Builds drag image of current tab.
      *
      * @param tp Tabbed pane to cut the tab image from.
      */
    private def makeDragTabImage(tp: VisorDraggableTabbedPane): BufferedImage = {
        // Callers must set dragTabIdx first, because getBoundsAt needs a valid index.
        assert(tp.dragTabIdx >= 0)

        val rect = tp.getBoundsAt(tp.dragTabIdx)

        // The whole pane is painted into an image of its own size, and the tab's bounds are then
        // cut out of it.
        val img = new BufferedImage(tp.getWidth, tp.getHeight, BufferedImage.TYPE_INT_ARGB)

        val g = img.getGraphics

        tp.paint(g)

        g.dispose()

        // Verify rectangle x and y.
        if (rect.x < 0)
            rect.translate(-rect.x, 0)

        if (rect.y < 0)
            rect.translate(0, -rect.y)

        // Verify rectangle size to fit the image.
        if (rect.x + rect.width > img.getWidth)
            // Example: with an image 400 wide and a tab at x 350 with width 80, the width is cut
            // to 50.
            rect.width = img.getWidth - rect.x

        if (rect.y + rect.height > img.getHeight)
            rect.height = img.getHeight - rect.y

        if (tp.dragTabIdx > 0) {
            // Every tab after the first loses its leftmost pixel column in the image.
            rect.x += 1

            rect.width -= 1
        }

        // The sub-image shares pixel data with img.
        img.getSubimage(rect.x, rect.y, rect.width, rect.height)
    }

    /**
      * Actually does drag of exporting a tab.
      *
      * {@inheritDoc}
      */
    override def exportAsDrag(comp: JComponent, evt: InputEvent, act: Int) {
        var tmpAct = act

        val srcActions = getSourceActions(comp)
        val dragEvt = evt.isInstanceOf[MouseEvent]
        // True only for mouse events asking for COPY, MOVE or LINK; with the MOVE-only source
        // actions, only MOVE passes the check below.
        val dragAct =
           dragEvt &&
               (tmpAct == TransferHandler.COPY ||
                   tmpAct == TransferHandler.MOVE ||
                   tmpAct == TransferHandler.LINK)

        // Only do the drag if the source supports
        // the requested operation.
        if (dragAct && (srcActions & tmpAct) != 0) {
            // While a drag is running, a new gesture is ignored and exportDone is not called.
            if (!dragInProc) {
                val src = comp.asInstanceOf[VisorDraggableTabbedPane]

                // Created from the first pane dragged and installed on its root pane; canImport
                // later moves it to the target's root pane.
                if (glassPane == null) {
                    glassPane = new VisorGhostGlassPane(src)

                    comp.getRootPane.setGlassPane(glassPane)
                }

                // With a negative drag index no image is built and the glass pane is not shown,
                // but the gesture still fires.
                if (src.dragTabIdx >= 0) {
                    if (!IS_DRAG_IMAGE_SUPPORTED)
                        glassPane.draggingGhost = makeDragTabImage(src)

                    comp.getRootPane.getGlassPane.setVisible(true)
                }

                // Create the gesture recognizer.
                if (recognizer == null)
                    // Built once, then reused for every later drag.
                    recognizer = new VisorDragGestureRecognizer(new VisorDragHandler)

                recognizer.gestured(comp, evt.asInstanceOf[MouseEvent], srcActions, tmpAct)
            }
        }
        else
            // An unsupported action or a non-mouse event sets NONE, so exportDone below clears the
            // feedback.
            tmpAct = TransferHandler.NONE

        // Let the developer know that the gesture
        // has been ignored due to an unsupported action
        // or invalid event.
        if (tmpAct == TransferHandler.NONE)
            exportDone(comp, null, TransferHandler.NONE)
    }

    /**
      * Drag gesture listener.
      */
    private class VisorDragHandler extends DragSourceAdapter with DragGestureListener {
        /**
          * {@inheritDoc}
          */
        override def dragGestureRecognized(evt: DragGestureEvent) {
            // The recognizer fires for the component given to gestured, so the cast holds for
            // panes from exportAsDrag.
            val tp = evt.getComponent.asInstanceOf[VisorDraggableTabbedPane]
            val t = createTransferable(tp)

            // Set before startDrag so that canImport accepts the drag events that follow.
            dragInProc = true

            try {
                if (t != null) {
                    if (IS_DRAG_IMAGE_SUPPORTED) {
                        val origin = evt.getDragOrigin
                        val rect = tp.getBoundsAt(tp.dragTabIdx)
                        // Compute mouse pointer position relative to the tab image.
                        val pnt = if (IgniteUtils.isWindows()) new Point(origin.x - rect.x, origin.y - rect.y) else  new Point(rect.x - origin.x, rect.y - origin.y)

                        // Passing this as the listener makes dragDropEnd run when the drag ends.
                        evt.startDrag(null, makeDragTabImage(tp), pnt, t, this)
                    }
                    else evt.startDrag(null, t, this)
                }
                else exportDone(tp, t, TransferHandler.NONE)
            }
            catch {
                // If starting the drag fails, the flag is cleared and cleanup runs here.
                case e: Throwable =>
                    VisorDebug.printStackTrace(e)

                    dragInProc = false

                    exportDone(tp, t, TransferHandler.NONE)
            }
        }

        /**
          * {@inheritDoc}
          */
        override def dragDropEnd(evt: DragSourceDropEvent): Unit = {
            val dsc = evt.getDragSourceContext
            val c = dsc.getComponent.asInstanceOf[JComponent]

            // A successful drop passes its real action, a failed one passes NONE.
            if (evt.getDropSuccess)
                exportDone(c, dsc.getTransferable, evt.getDropAction)
            else
                exportDone(c, dsc.getTransferable, TransferHandler.NONE)

            // Cleared after cleanup, so canImport refuses events until the next gesture.
            dragInProc = false
        }
    }
}
