package org.renvano.visor.gui.tabs.fsmanager

import java.awt.Component

import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.{VisorGuiUtils, images}
import images.VisorImages
import javax.swing._
import javax.swing.border.Border
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorRenderer

/**
 * Folder or file renderer.
 */
class VisorFileTypeIconRenderer extends VisorRenderer {
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        if (data != null) {
            val isDirectory = data.asInstanceOf[Boolean]

            VisorFileTypeIconRenderer.RENDERER setIcon (if (isDirectory) VisorFileTypeIconRenderer.FOLDER_ICO else VisorFileTypeIconRenderer.FILE_ICO)
            VisorFileTypeIconRenderer.RENDERER setToolTipText VisorGuiUtils.xmlElementToString(<html><b>{if (isDirectory) "Directory" else "File"}</b></html>)
        }

        VisorFileTypeIconRenderer.RENDERER
    }
}

object VisorFileTypeIconRenderer {
    /** Folder icon. */
    final val FOLDER_ICO = VisorImages.icon16("folder_closed")

    /** File icon. */
    final val FILE_ICO = VisorImages.icon16("document_plain")

    /** Default border. */
    final val BORDER: Border = BorderFactory.createEmptyBorder

    /** Renderer. */
    final val RENDERER = new VisorStyledLabel()

    RENDERER.setHorizontalAlignment(SwingConstants.CENTER)
    RENDERER.setBorder(BORDER)
}
