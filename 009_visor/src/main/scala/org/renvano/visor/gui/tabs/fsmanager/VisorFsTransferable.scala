/*
 * Wraps a VisorFileTransfer so Swing drag-and-drop can carry it between file panels, under one
 * custom data flavor that is the only flavor offered or accepted.
 */
package org.renvano.visor.gui.tabs.fsmanager

import java.awt.datatransfer.{DataFlavor, Transferable, UnsupportedFlavorException}

import org.renvano.grid.util.scala.impl

private object VisorFsTransferable {
    /**
     * The class parameter makes VisorFileTransfer this flavor's representation class, so receivers
     * get the object itself.
     */
    val FileList = new DataFlavor(
        "application/x-java-uri-list;class=" + classOf[VisorFileTransfer].getName,
        "Visor file list"
    )

    val supportedFlavors = Array[DataFlavor](FileList)
}

/**
 * Class that handles dragging files within FS Manager.
 *
 * @param transfer File transfer object.
 */
private class VisorFsTransferable(transfer: VisorFileTransfer) extends Transferable {
    @impl def getTransferDataFlavors = VisorFsTransferable.supportedFlavors

    @impl def isDataFlavorSupported(flavor: DataFlavor) = VisorFsTransferable.supportedFlavors.contains(flavor)

    /**
     * Any flavor except FileList throws UnsupportedFlavorException, even though the MIME type is a
     * URI list.
     */
    @impl def getTransferData(flavor: DataFlavor): VisorFileTransfer = flavor match {
        case VisorFsTransferable.FileList => transfer

        case _ => throw new UnsupportedFlavorException(flavor)
    }
}
