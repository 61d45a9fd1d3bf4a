package org.renvano.visor.gui.tabs.fsmanager

import java.awt.datatransfer.{UnsupportedFlavorException, DataFlavor, Transferable}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.tabs.fsmanager.VisorFsTransferable._

/**
 * The representation class is VisorFileTransfer, so receivers get the transfer object itself.
 */
object VisorFsTransferable {
    /** Flavor for arrays of files. */
    val FileList = new DataFlavor("application/x-java-uri-list;class=" + classOf[VisorFileTransfer].getName,
        "Visor file list")

    /** Array of supported flavors. */
    val supportedFlavors = Array[DataFlavor](FileList)
}

/**
 * File selection transferable object.
 *
 * @param transfer File transfer.
 */
class VisorFsTransferable(transfer: VisorFileTransfer) extends Transferable {
    /**
     * Gets flavors for this transferable.
     *
     * @return Array of supported flavors.
     */
    @impl def getTransferDataFlavors: Array[DataFlavor] =
        VisorFsTransferable.supportedFlavors

    /**
     * Tests if this transferable supports the given flavor.
     *
     * @param flavor Flavor to check.
     * @return `True` if flavor is supported.
     */
    @impl def isDataFlavorSupported(flavor: DataFlavor): Boolean =
        VisorFsTransferable.supportedFlavors.contains(flavor)

    /**
     * Gets transfer data for given flavor.
     *
     * @param flavor Data flavor.
     * @return transfer data.
     */
    @impl def getTransferData(flavor: DataFlavor): VisorFileTransfer =
        // Scala == calls DataFlavor.equals, so any flavor equal to FileList matches, not only this
        // instance.
        if (flavor == FileList)
            transfer
        else
            // Any other flavor is rejected with the exception the Transferable contract defines.
            throw new UnsupportedFlavorException(flavor)
}
