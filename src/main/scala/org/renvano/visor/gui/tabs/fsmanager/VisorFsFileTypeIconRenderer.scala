package org.renvano.visor.gui.tabs.fsmanager

import javax.swing._
import org.renvano.grid.util.scala.impl
import java.awt._
import org.renvano.visor.fs.search.VisorSearchResult
import org.renvano.visor.gui.common.table.VisorRenderer
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.{VisorFileTypeDictionary, VisorGuiUtils}

/**
 * Renderer for to show file type icon in files table.
 */
class VisorFsFileTypeIconRenderer extends VisorRenderer {
    @impl override def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {

        data match {
            case w: Wrapper =>
                val file = w.src()

                VisorFsFileTypeIconRenderer.RENDERER.setIcon(
                    if (file.isDirectory) {
                        if (file.file.isInstanceOf[VisorSearchResult])
                            VisorFsFileTypeIconRenderer.SEARCH_ICO
                        else
                            VisorFileTypeDictionary.FOLDER_ICO
                    }
                    else
                        VisorFileTypeDictionary.icon(file.file.name)
                )

                if (!file.file.isInstanceOf[VisorSearchResult])
                    VisorFsFileTypeIconRenderer.RENDERER.setToolTipText(
                        VisorGuiUtils.xmlElementToString(
                            <html>
                                <b>{if (file.isDirectory) "Directory" else "File"}</b>
                            </html>
                        )
                    )
                else
                    VisorFsFileTypeIconRenderer.RENDERER.setToolTipText(null)

            case _ =>
        }

        VisorFsFileTypeIconRenderer.RENDERER
    }
}

/**
 * Companion object.
 */
object VisorFsFileTypeIconRenderer {
    /** Search icon. */
    final val SEARCH_ICO = VisorImages.icon16("find")

    /** Border for cells with icons. */
    final val BORDER = BorderFactory.createEmptyBorder()

    /** Shared renderer. */
    final val RENDERER = new VisorStyledLabel()

    RENDERER.setHorizontalAlignment(SwingConstants.CENTER)
    RENDERER.setBorder(BORDER)
}
