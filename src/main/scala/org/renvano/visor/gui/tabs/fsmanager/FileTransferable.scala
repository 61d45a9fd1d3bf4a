/*
 * Offers a list of cached files for transfer under the standard Java file-list flavor only.
 */
package org.renvano.visor.gui.tabs.fsmanager

import java.awt.datatransfer.{Transferable, DataFlavor}
import java.util
import org.renvano.visor.fs.VisorFileCached
import scala.collection.JavaConversions._

/**
 * ==Overview==
 * Visor file transferable implementation
 */
case class FileTransferable(files: Seq[VisorFileCached]) extends Transferable {
    override def getTransferDataFlavors(): Array[DataFlavor] = Array(DataFlavor.javaFileListFlavor)

    /**
     * Accepts any flavor of Java file-list type, not just the exact advertised instance.
     */
    override def isDataFlavorSupported(flv: DataFlavor): Boolean = flv.isFlavorJavaFileListType

    override def getTransferData(flv: DataFlavor): util.List[VisorFileCached] =
        // JavaConversions implicitly wraps the Seq as a java.util.List; other flavors get null.
        if (flv.isFlavorJavaFileListType) files else null
}
