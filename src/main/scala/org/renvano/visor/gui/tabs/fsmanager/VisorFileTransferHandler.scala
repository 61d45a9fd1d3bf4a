package org.renvano.visor.gui.tabs.fsmanager

import java.awt.{Cursor, Point}
import java.awt.datatransfer.{DataFlavor, Transferable}
import java.awt.dnd.DragSource
import java.awt.event.{InputEvent, MouseEvent}
import java.awt.image.BufferedImage
import java.util
import javax.swing._
import org.renvano.visor.fs.VisorFileCached
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.tabs.fsmanager.dialogs.{VisorFilesMoveDialog, VisorFilesCopyDialog}
import javax.swing.TransferHandler.{TransferSupport, NONE, COPY, MOVE, LINK, COPY_OR_MOVE}
import scala.collection.JavaConversions._

/**
 * ==Overview==
 * Transfer handler for copy/paste in file manager.
 *
 * ==Copy/paste==
 * To support copying files `createTransferable` method returns `FileTransferable` with
 * list of selected files.
 * To support files pasting `canImport` method returns positively answer just for
 * file list without support for other types.
 *
 * ==Drag-n-Drop==
 * To support dragging `dragStarted` flag was introduced. This flag checks
 * if dragging produced from file manager and if selected one or more files or folders
 * to allow start dragging. For drag-n-drop message image generated and dropping
 * accepted by `canImport` with support only for file list data flavor.
 *
 * @param fm File manager tab.
 */
class VisorFileTransferHandler(fm: VisorFsManagerTab) extends TransferHandler {
    /** Additional support for rich transfer support. */
    class RichTransferSupport(sup: TransferSupport) {
        def data: List[(VisorFileCached, _)] =
            sup.getTransferable.getTransferData(DataFlavor.javaFileListFlavor)
                .asInstanceOf[util.List[(VisorFileCached, _)]].toList
    }

    /** Is drag started on file manager panel. */
    private[this] var dragStarted: Boolean = false

    /**
     * Gets selected folders in active panel
     *
     * @return Number of selected folders.
     */
    private[this] def folderCnt = fm.activePnl.getSelectedFiles.count(_.isDirectory)

    /**
     * Gets selected files in active panel
     *
     * @return Number of selected files.
     */
    private[this] def fileCnt = fm.activePnl.getSelectedFiles.count(_.isFile)

    /**
     * Starts dragging only if at least one selected file is folder
     * or file and drag point is located in active panel.
     * Otherwise export is finished immediately.
     *
     * @param comp The component holding the data to be
     *      transfered; this argument is provided to
     *      enable sharing of `TransferHandler`s by
     *      multiple components
     * @param e The mouse event that triggered the drag
     * @param act The source drop actions supported drop actions, one of
     *      `MOVE`, '`COPY`', '`LINK`' or `NONE`.  Often, this
     *      value is the result of calling <code>getSourceActions(JComponent)<code>, but it may have more
     *      bits set.
     */
    override def exportAsDrag(comp: JComponent, e: InputEvent, act: Int) {
        // The cast requires the triggering event to be a MouseEvent. Its point is converted into
        // the active panel's coordinates so contains() can test it.
        val dp = SwingUtilities.convertPoint(comp, e.asInstanceOf[MouseEvent].getPoint, fm.activePnl)

        // A drag starts only when the pointer is inside the active panel and at least one selected
        // entry is a directory or a file.
        if (fm.activePnl.contains(dp) && fm.activePnl.getSelectedFiles.exists(f => f.isDirectory || f.isFile)) {
            // This is set before super.exportAsDrag so that canImport, which runs during the drag,
            // already manages the cursor.
            dragStarted = true

            super.exportAsDrag(comp, e, act)
        }
        else
            // Completing with NONE routes through exportDone, so the flag and cursor are reset
            // even though no drag began.
            exportDone(comp, null, NONE)
    }

    /**
     * Returns the type of transfer actions supported by the source; any
     * bitwise-OR combination of `TransferHandler#COPY`,
     * `TransferHandler#MOVE` and `TransferHandler#LINK`.
     *
     * @return Just supports `TransferHandler#COPY_OR_MOVE`.
     */
    override def getSourceActions(c: JComponent): Int = COPY_OR_MOVE

    /**
     * Creates a `FileTransferable` to
     * use as the source for a data transfer. Returns the representation of the data to
     * be transferred.
     *
     * @param c The component holding the data to be transfered; this
     *      argument is provided to enable sharing of `TransferHandler`s by
     *      multiple components.
     * @return The representation of the data to be transfered.
     */
    override def createTransferable(c: JComponent): FileTransferable = {
        // This runs for every export, clipboard copies included. The image reflects the selection
        // counts at this moment.
        setDragImage()

        // The transferable captures the active panel's selection as it is now, not as it is at
        // drop time.
        FileTransferable(fm.activePnl.getSelectedFiles)
    }

    /**
     * Returns true if the component can accept the incoming drop and prior to the
     * drop being executed, to check whether or not the target component can
     * accept the imported data.
     * To support drop files picking component where drop performed and it location on this component.
     * Transfer flavors checked for file list. If flavors and location are accepted
     * we perform target selection.
     *
     * @param sup The object containing the details of the transfer.
     * @return Flag if component can accept the incoming drop.
     */
    override def canImport(sup: TransferSupport): Boolean = {
        /**
         * Selects table row depending on dropping point.
         *
         * @param target Target file panel where drop perform.
         * @param d Drop point on file panel.
         * @return Just true to allow import.
         */
        def selectTarget(target: VisorFsFolderPanel, d: Point): Boolean = {
            // Clearing first means a drop below the last row leaves nothing selected, so
            // importData falls back to the current folder.
            target.tbl.clearSelection()

            target.tbl.rowAtPoint(d) match {
                case -1 => // No-op.

                case row => target.tbl.selectRow(row)
            }

            // This always returns true and is placed last in the && chain, so the selection
            // changes only after the flavor and bounds checks pass.
            true
        }

        val dp = sup.getDropLocation.getDropPoint
        // getLocalBounds is in the inactive panel's own coordinates, which is why the drop point
        // is converted before the bounds test.
        val lp = SwingUtilities.convertPoint(sup.getComponent, dp, fm.inactivePnl)

        val dragAccepted =
            sup.getDataFlavors.exists(f => f.isFlavorJavaFileListType) &&
            SwingUtilities.getLocalBounds(fm.inactivePnl).contains(lp) && selectTarget(fm.inactivePnl, dp)

        // The cursor is only managed for drags that started in this file manager. Drags from
        // elsewhere leave it untouched.
        if (dragStarted) {
            val newCursor = getDragActionCursor(sup.getDropAction, dragAccepted)

            val cursor = fm.getCursor

            // The cursor is set only when it changes, because canImport is called repeatedly while
            // the pointer moves.
            if (cursor != newCursor)
                fm.setCursor(getDragActionCursor(sup.getDropAction, dragAccepted))
        }

        dragAccepted
    }

    /**
     * Imports the data represented by the specified
     * `Transferable` at the specified location.
     * If first selected file on target panel is folder it is passed to dialog as destination.
     * Otherwise current folder on this panel is taken.
     * After target selected run copy/move dialog depending on drop action.
     *
     * @param sup The object containing the details of the transfer.
     * @return True if the data was inserted into the component, false otherwise.
     */
    override def importData(sup: TransferSupport): Boolean = {
        // dest is always Some. The first selected entry is used only if it is a directory;
        // otherwise the inactive panel's current folder is used.
        val dest =
            fm.inactivePnl.getSelectedFiles.headOption match {
                case Some(f) if f.isDirectory => Some(f)

                case _ => Some(fm.inactivePnl.currentFolder)
            }

        sup.getDropAction match {
            case COPY =>
                VisorFilesCopyDialog.openFor(fm, fm.activePnl, fm.inactivePnl, dest)

                true

            case MOVE =>
                VisorFilesMoveDialog.openFor(fm, fm.activePnl, fm.inactivePnl, dest)

                true

            // LINK and any other action are not imported. Returning false reports that nothing was
            // inserted.
            case _ =>
                false
        }
    }

    /**
     * This method is called after data has been exported.
     * If fs manager is drag source restore default cursor.
     *
     * @param src The component that was the source of the data.
     * @param data The data that was transferred or possibly null
     *      if the action is <code>NONE</code>.
     * @param act The actual action that was performed.
     */
    override def exportDone(src: JComponent, data: Transferable, act: Int) {
        // The cursor is restored only if this handler changed it. The flag is cleared every time
        // so the next drag starts fresh.
        if (dragStarted) fm.setCursor(Cursor.getDefaultCursor)

        dragStarted = false
    }

    /**
     * Creates and paint panel that will be device rendered image in d-n-d operation.
     *
     * @param folderCnt Selected directories count.
     * @param fileCnt Selected files count.
     * @return  Paint and generated panel and returns image with it.
     */
    private[this] def makeDragImage(folderCnt: Int, fileCnt: Int): BufferedImage = {
        val lbl = VisorStyledLabel(
            "Folders: { " + folderCnt + ":b}\n" +
            "Files: {" + fileCnt + ":b}"
        )

        val w = lbl.getPreferredSize.width
        val h = lbl.getPreferredSize.height

        val b = 1 // Border
        val m = 18 // Margin
        val r = 12 // Radius

        // The margin pads every side. For example, a 100x40 label gives a 136x76 image.
        val img = new BufferedImage(m * 2 + w, m * 2 + h, BufferedImage.TYPE_INT_ARGB)

        val g = img.createGraphics

        try {
            VisorTheme.addDefaultRenderingHints(g)

            g.setColor(VisorTheme.DND_MESSAGE_BORDER_COLOR)

            g.fillRoundRect(0, 0, m * 2 + w, m * 2 + h, r, r)

            g.setColor(VisorTheme.DND_MESSAGE_BACKGROUND_COLOR)

            // The fill is inset by b on each side, which leaves a 1-pixel ring in the border
            // colour. With w = 100 the inner width is 2 * 17 + 100 = 134.
            g.fillRoundRect(b, b, 2 * (m - b) + w, 2 * (m - b) + h, r, r)

            // The label is painted at (m, m), inside the margin.
            SwingUtilities.paintComponent(g, lbl, new CellRendererPane, m, m, w, h)
        }
        finally {
            // The graphics context is released even if painting throws.
            g.dispose()
        }

        img
    }

    /**
     * Prepares message image and supplied it to drag event.
     */
    private[this] def setDragImage() {
        val img = makeDragImage(folderCnt, fileCnt)

        setDragImage(img)
        // An x of 18 matches the margin m in makeDragImage. The y is minus half the image height,
        // e.g. -38 for a 76-pixel image.
        setDragImageOffset(new Point(18, -img.getHeight / 2))
    }

    /**
     * Depending on drag action and accepting status returns appropriate cursor.
     *
     * @param dropAct User drop action.
     * @param dragAccepted Flag is drag accepted or not.
     * @return Cursor that should displayed on dragging.
     */
    private[this] def getDragActionCursor(dropAct: Int, dragAccepted: Boolean): Cursor =
        // Only COPY, MOVE and LINK get drop/no-drop cursors; any other action shows the default
        // cursor.
        dropAct match {
            case COPY => if (dragAccepted) DragSource.DefaultCopyDrop else DragSource.DefaultCopyNoDrop

            case MOVE => if (dragAccepted) DragSource.DefaultMoveDrop else DragSource.DefaultMoveNoDrop

            case LINK => if (dragAccepted) DragSource.DefaultLinkDrop else DragSource.DefaultLinkNoDrop

            case _ => Cursor.getDefaultCursor
        }
}
