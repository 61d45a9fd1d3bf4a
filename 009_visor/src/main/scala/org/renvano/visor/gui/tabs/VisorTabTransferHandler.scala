/*
 * Reorders tabs inside one VisorTabbedPane by drag and drop. exportAsDrag checks the requested
 * action and passes the mouse event to a VisorDragGestureRecognizer, which calls
 * VisorDragHandler.dragGestureRecognized. That method sets dragInProcess and starts the AWT drag,
 * showing an image of the tab when the platform supports drag images, or else a ghost on a shared
 * glass pane. During the drag, canImport accepts only same-pane drops at indices that change the
 * order, and updates the cursor and drop location. importData then moves the tab, and exportDone
 * and dragDropEnd reset the display state and the dragInProcess flag.
 */
package org.renvano.visor.gui.tabs

import org.renvano.visor.utils.VisorDebug

import java.awt._
import java.awt.datatransfer._
import java.awt.dnd._
import java.awt.image._
import java.awt.event._
import javax.activation._
import javax.swing._

/**
 * ==Overview==
 * Class for handling tab drag'n'drop.
 */
final class VisorTabTransferHandler(canDragFirstTab: Boolean = true) extends TransferHandler {
    /** Data flavor for transferring tabbed panes inside JVM. */
    private val FLAVOR = new ActivationDataFlavor(
        "application/x-java-jvm-local-objectref;class=" + classOf[VisorTabbedPane].getName,
        "Visor Tabbed Pane")

    /** Glass pane for drawing ghost image during drag-n-drop operations. */
    private var glassPane: VisorGhostGlassPane = null

    /** Lazily created drag gesture recognizer. */
    private var recognizer: VisorDragGestureRecognizer = null

    /** Whether drag image is supported by platform. */
    private val IS_DRAG_IMAGE_SUPPORTED = DragSource.isDragImageSupported

    /** Whether tab drag is in process. */
    private var dragInProcess = false

    /**
     * Creates transferable for given tabbed pane.
     *
     * @param c Component to create transferable for.
     */
    override protected def createTransferable(c: JComponent) = {
        // For a component that is not a VisorTabbedPane, the source is null, so getTransferData
        // returns null and the same-pane test in canImport fails.
        val src = c match {
            case pane: VisorTabbedPane => pane
            case _ => null
        }

        // The transferable offers only FLAVOR and returns the captured pane for any requested
        // flavor, so the pane is passed as an object reference within the JVM.
        new DataHandler(c, FLAVOR.getMimeType) {
            override def getTransferDataFlavors(): Array[DataFlavor] = {
                return Array[DataFlavor](FLAVOR)
            }

            override def getTransferData(flavor: DataFlavor): VisorTabbedPane = {
                return src
            }
        }
    }

    /** {@inheritDoc} */
    override def canImport(sup: TransferHandler.TransferSupport) : Boolean = {
        // Only drags started through dragGestureRecognized qualify, since that method sets
        // dragInProcess and dragDropEnd clears it.
        if (!dragInProcess || !sup.isDrop || !sup.isDataFlavorSupported(FLAVOR))
            return false

        sup.setDropAction(TransferHandler.MOVE)

        val tdl = sup.getDropLocation
        val pnt = tdl.getDropPoint()
        val target = sup.getComponent.asInstanceOf[VisorTabbedPane]
        val dl = target.getDropLocationForPoint(pnt)
        val idx = dl.index

        var isDroppable = false

        // When canDragFirstTab is false, index 0 is refused, so no tab can be put before the first
        // one.
        if (!canDragFirstTab && idx == 0)
            return false

        try {
            val src = sup.getTransferable.getTransferData(FLAVOR).asInstanceOf[VisorTabbedPane]

            // A drop at the dragged tab's own index or just after it would leave the order
            // unchanged. For example, dragging tab 2 refuses indices 2 and 3 but accepts 0, 1 and
            // 4.
            if (target == src.asInstanceOf[Any]) {
                isDroppable = target.getTabAreaBounds.contains(pnt) &&
                    idx >= 0 &&
                    idx != target.dragTabIndex &&
                    idx != target.dragTabIndex + 1
            }
        }
        catch {
            // If reading the transferable fails, isDroppable stays false and the drop is refused
            // instead of the error propagating.
            case e: Throwable => VisorDebug.printStackTrace(e)
        }

        // The glass pane is installed on the target's root pane so the ghost is drawn over the
        // window that currently receives the drag.
        if (glassPane != null) {
            glassPane.setVisible(false)

            target.getRootPane.setGlassPane(glassPane)
        }

        val cursor = if (isDroppable) DragSource.DefaultMoveDrop else DragSource.DefaultMoveNoDrop

        // getSourceActions assigns glassPane before a drag starts, so it is set by the time this
        // runs.
        glassPane.setCursor(cursor)
        glassPane.setVisible(true)

        target.setCursor(cursor)

        if (isDroppable) {
            sup.setShowDropLocation(true)

            // changeDropLocation runs in both branches, so the pane redraws its indicator as
            // droppable or not.
            dl.droppable = true

            target.changeDropLocation(dl, null, true)

            true
        }
        else {
            sup.setShowDropLocation(false)

            dl.droppable = false

            target.changeDropLocation(dl, null, false)

            false
        }
    }

    /**
     * Installs glass pane if needed and returns supported source actions.
     *
     * @param c Tabbed pane.
     * @return Move action if some tab is dragged, none otherwise.
     */
    override def getSourceActions(c: JComponent): Int = {
        val src = c.asInstanceOf[VisorTabbedPane]

        // The glass pane is created only once per handler, on the first call, for the pane passed
        // at that time.
        if (glassPane == null) {
            glassPane = new VisorGhostGlassPane(src)

            c.getRootPane().setGlassPane(glassPane)
        }

        // A negative dragTabIndex means no tab is being dragged, so export is refused.
        if (src.dragTabIndex < 0)
            return TransferHandler.NONE

        // Without platform drag-image support, the glass pane draws the ghost image instead of the
        // drag source.
        if (!IS_DRAG_IMAGE_SUPPORTED)
            glassPane.draggingGhost = makeDragTabImage(src)

        c.getRootPane().getGlassPane.setVisible(true)

        TransferHandler.MOVE
    }

    /**
     * Paints image of dragged tab.
     *
     * @param tp Tabbed pane.
     * @return Image of dragged tab.
     */
    private def makeDragTabImage(tp: VisorTabbedPane): BufferedImage = {
        assert(tp.dragTabIndex >= 0)

        val rect = tp.getBoundsAt(tp.dragTabIndex)

        // The whole pane is painted into an off-screen image of its own size, and the tab's region
        // is cut from it afterwards.
        val img = new BufferedImage(tp.getWidth, tp.getHeight, BufferedImage.TYPE_INT_ARGB)

        val g = img.getGraphics

        tp.paint(g)

        g.dispose()

        // The tab bounds are clamped into the image so getSubimage gets a valid rectangle. For
        // example, a rectangle at x=-3 is moved to x=0, and if it then extends past the image its
        // width is trimmed.
        if (rect.x < 0)
            rect.translate(-rect.x, 0)

        if (rect.y < 0)
            rect.translate(0, -rect.y)

        if (rect.x + rect.width > img.getWidth)
            rect.width = img.getWidth - rect.x

        if (rect.y + rect.height > img.getHeight)
            rect.height = img.getHeight - rect.y

        // For every tab except the first, one pixel is removed from the left edge.
        if (tp.dragTabIndex > 0) {
            rect.x = rect.x + 1
            rect.width = rect.width - 1
        }

        img.getSubimage(rect.x, rect.y, rect.width, rect.height)
    }

    /** {@inheritDoc} */
    override def importData(sup: TransferHandler.TransferSupport): Boolean = {
        // Calling canImport again also refreshes the pane's drop location, whose index is used as
        // the destination below.
        if (!canImport(sup)) {
            return false
        }

        val target = sup.getComponent.asInstanceOf[VisorTabbedPane]

        try {
            val src = sup.getTransferable.getTransferData(FLAVOR).asInstanceOf[VisorTabbedPane]

            if (target == src.asInstanceOf[Any]) {
                // For the same pane, the tab moves from its drag index to the drop index that
                // canImport just computed.
                src.moveTabToPosition(src.dragTabIndex, target.dropLocation.index)
            }

            return true
        }
        catch {
            case e: Exception =>
                VisorDebug.printStackTrace(e)

                false
        }
    }

    /** {@inheritDoc} */
    override protected def exportDone(c: JComponent, data: Transferable, act: Int) {
        val src = c.asInstanceOf[VisorTabbedPane]

        // The drop location is cleared whether or not the drop succeeded, which removes the
        // indicator.
        src.changeDropLocation(null, null, false)
        src.repaint()

        if (glassPane != null)
            glassPane.setVisible(false)

        src.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR))
    }

    /** {@inheritDoc} */
    override def exportAsDrag(comp: JComponent, evt: InputEvent, act: Int) {
        // getSourceActions also installs the glass pane and the ghost image, so this happens even
        // when the drag is refused afterwards.
        val srcActions = getSourceActions(comp)

        var tmpAct = act

        // Only mouse-driven COPY, MOVE or LINK actions that the source allows continue. Because
        // getSourceActions returns only MOVE or NONE, MOVE is the only action that can pass.
        if (!(evt.isInstanceOf[MouseEvent]) ||
            (tmpAct != TransferHandler.COPY && tmpAct != TransferHandler.MOVE && tmpAct != TransferHandler.LINK) ||
            ((srcActions & tmpAct) == 0))
            tmpAct = TransferHandler.NONE

        if (tmpAct != TransferHandler.NONE) {
            // The recognizer is created on first use and reused for later drags by this handler.
            if (recognizer == null)
                recognizer = new VisorDragGestureRecognizer(new VisorDragHandler())

            recognizer.gestured(comp, evt.asInstanceOf[MouseEvent], srcActions, tmpAct)
        }
        else
            // A refused export still calls exportDone, so the cursor and glass pane are reset.
            exportDone(comp, null, TransferHandler.NONE)
    }

    /**
     * ==Overview==
     * Drag handler.
     */
    private class VisorDragHandler extends DragSourceAdapter with DragGestureListener {
        /** {@inheritDoc} */
        def dragGestureRecognized(evt: DragGestureEvent) {
            val tp = evt.getComponent.asInstanceOf[VisorTabbedPane]
            val t = createTransferable(tp)

            dragInProcess = true

            try {
                if (t != null) {
                    if (IS_DRAG_IMAGE_SUPPORTED) {
                        // The offset puts the image's top-left corner at the tab's top-left corner
                        // relative to the mouse. For example, a tab at (40,0) grabbed at (55,10)
                        // gives an offset of (-15,-10).
                        val pnt = new Point
                        val origin = evt.getDragOrigin
                        val rect = tp.getBoundsAt(tp.dragTabIndex)

                        pnt.translate(rect.x - origin.x, rect.y - origin.y)

                        evt.startDrag(null, makeDragTabImage(tp), pnt, t, this)
                    }
                    else
                        evt.startDrag(null, t, this)
                }
                else
                    exportDone(tp, t, TransferHandler.NONE)
            }
            catch {
                case e: Throwable =>
                    VisorDebug.printStackTrace(e)

                    dragInProcess = false

                    exportDone(tp, t, TransferHandler.NONE)
            }
        }

        /** {@inheritDoc} */
        override def dragDropEnd(evt: DragSourceDropEvent) {
            val dsc = evt.getDragSourceContext
            val c = dsc.getComponent.asInstanceOf[JComponent]

            if (evt.getDropSuccess)
                exportDone(c, dsc.getTransferable(), evt.getDropAction)
            else
                exportDone(c, dsc.getTransferable(), TransferHandler.NONE)

            // The flag is cleared after exportDone, so canImport refuses all events until the next
            // gesture.
            dragInProcess = false
        }
    }
}

/**
 * ==Overview==
 * Recognizer for tab dragging.
 *
 * @param dgl Drag gesture listener for tabs.
 */
class VisorDragGestureRecognizer(dgl: DragGestureListener)
    extends DragGestureRecognizer(DragSource.getDefaultDragSource, null, DnDConstants.ACTION_NONE, dgl) {
    /**
     * @param c Component.
     * @param e Mouse event.
     * @param srcActs Source actions.
     * @param act Actions.
     */
    def gestured(c: JComponent, e: MouseEvent, srcActs: Int, act: Int) {
        // The recognizer is pointed at a new component on each call, so one instance can serve any
        // pane. The appended event becomes the trigger of the gesture fired below.
        setComponent(c)
        setSourceActions(srcActs)
        appendEvent(e)

        fireDragGestureRecognized(act, e.getPoint)
    }

    /** {@inheritDoc} */
    override protected def registerListeners() {
    }

    /** {@inheritDoc} */
    override protected def unregisterListeners() {
    }
}
