package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.search.VisorSearchResult
import org.renvano.visor.gui.{VisorFileTypeDictionary, VisorGuiUtils}
import org.renvano.visor.gui.tabs.fsmanager.Wrapper
import org.renvano.visor.gui.images.VisorImages

import javax.swing._
import java.awt.Component

object VisorFsFileTypeIconRenderer {
    /** File search icon. */
    final val SEARCH_ICO = VisorImages.icon16("find")
}

/**
 * Renderer to show file type icon.
 *
 * @param active Whether or not selectable (i.e. enabled) item(s) supported.
 */
class VisorFsFileTypeIconRenderer(active: () => Boolean = () => true) extends VisorBaseCellRenderer with VisorOddEvenRendered {
    @impl override def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean,
        hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel, active())

        data match {
            case wrapper: Wrapper[_] =>
                val file = wrapper.src

                setIcon(if (file.isDirectory) {
                    if (file.file.isInstanceOf[VisorSearchResult])
                        VisorFsFileTypeIconRenderer.SEARCH_ICO
                    else
                        VisorFileTypeDictionary.FOLDER_ICO
                }
                else
                    VisorFileTypeDictionary.icon(file.file.name))

                if (!file.file.isInstanceOf[VisorSearchResult]) {
                    setToolTipText(VisorGuiUtils.xmlElementToString(
                        <html><b>{ if (file.isDirectory) "Directory" else "File" }</b></html>
                    ))
                }
            case _ => // No-op.
        }

        this
    }
}
