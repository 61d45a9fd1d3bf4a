package org.renvano.visor.gui.tabs.fsmanager

import java.awt.datatransfer.{Transferable, DataFlavor, UnsupportedFlavorException}
import org.renvano.visor.fs.VisorFileCached
import org.renvano.grid.util.scala.impl

/**
 * Binary transferable object.
 *
 * This object holds information of transferring files
 * and is not adapted for dragging to/from
 * outside applications.
 *
 * @param transfer The files will be transferred.
 */
class VisorFsTransferable(transfer: VisorFileTransfer) extends Transferable {
    /**
     * Gets an array of DataFlavor objects indicating the flavors the data can be provided in.
     * The array should be ordered according to preference for providing the data
     * (from most richly descriptive to least descriptive).
     *
     * @return An array of data flavors in which this data can be transferred.
     */
    @impl def getTransferDataFlavors(): Array[DataFlavor] = VisorFsTransferable.supportedFlavors

    /**
     * Returns whether or not the specified data flavor is supported for this object.
     *
     * @param flavor The requested flavor for the data
     * @return Boolean indicating whether or not the data flavor is supported
     */
    @impl def isDataFlavorSupported(flavor: DataFlavor): Boolean = VisorFsTransferable.supportedFlavors.contains(flavor)

    /**
     * Returns an object which represents the data to be transferred.  The class
     * of the object returned is defined by the representation class of the flavor.
     *
     * @param flavor the requested flavor for the data
     * @throws UnsupportedFlavorException if the requested data flavor is
     *              not supported.
     */
    @impl def getTransferData(flavor: DataFlavor): VisorFileTransfer = {
        // Only the FileList flavor is served. Any other flavor throws, as the Transferable
        // contract requires.
        if (flavor == VisorFsTransferable.FileList)  {
            transfer
        }
        else {
            throw new UnsupportedFlavorException(flavor)
        }
    }
}

/**
 * Companion object for [[VisorFsTransferable]]
 */
object VisorFsTransferable {
    /**
     * The class parameter makes VisorFileTransfer the representation class, so the in-JVM
     * container object is handed over rather than a real URI list. Outside applications therefore
     * cannot read it.
     */
    val FileList = new DataFlavor("application/x-java-uri-list;class=" + classOf[VisorFileTransfer].getName, "Visor file list")
    val supportedFlavors: Array[DataFlavor] = Array(FileList)
}

/**
 * Binary container object holds information about files
 * that will be transferred and `move` flag.
 *
 * @param files Files will be transferred.
 * @param move If it is cut operation. Otherwise it is copy operation.
 */
case class VisorFileTransfer(files: Seq[VisorFileCached], move: Boolean)
