/*
 * Wraps cached files for drag and drop or clipboard transfer, offering and accepting only the Java
 * file-list flavor.
 */
package org.renvano.visor.gui.tabs.fsmanager

import java.awt.datatransfer._
import collection.JavaConversions._
import org.renvano.visor.fs.VisorFileCached

/**
 * File transferable.
 *
 * @param files Files.
 */
case class FileTransferable(files: Seq[VisorFileCached]) extends Transferable {
    def getTransferDataFlavors: Array[DataFlavor] = Array(DataFlavor.javaFileListFlavor)

    def isDataFlavorSupported(flv: DataFlavor) = flv.isFlavorJavaFileListType

    def getTransferData(flv: DataFlavor): java.util.List[VisorFileCached] =
        // JavaConversions turns the Seq into a java.util.List implicitly; any other flavor returns
        // null.
        if (flv.isFlavorJavaFileListType) files else null
}
