package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.JTable

import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.search.{VisorSearchResult, VisorSearchResultState}
import org.renvano.visor.gui.VisorFileTypeDictionary._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.tabs.fsmanager.VisorFileWrapper

/**
 * Renderer for icons in file system manager.
 *
 * @param active Function that returns this renderer active state.
 */
class VisorFsFileTypeIconRenderer(active: Option[() => Boolean] = None) extends VisorBaseCellRenderer {
    import VisorFsFileTypeIconRenderer._

    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel, active.map(_()))

        data match {
            case w: VisorFileWrapper[_] =>
                val f = w.src

                val ico =
                    if (f.isDirectory)
                        f.file match {
                            case searchFile:VisorSearchResult =>
                                searchFile.state match {
                                    case VisorSearchResultState.SEARCHING => SEARCH_STOP_ICO
                                    case VisorSearchResultState.COMPLETE => SEARCH_OK_ICO

                                    case _ => SEARCH_ERROR_ICO
                                }

                            case _ => FOLDER_ICO
                        }
                    else
                        icon(f.name)

                setIcon(ico)

                // noinspection ScalaStyle,XmlUnusedNamespace
                val tip =
                    <html>{
                        if (f.isDirectory) {
                            f.file match {
                                case searchFile: VisorSearchResult =>
                                    searchFile.state match {
                                        case VisorSearchResultState.SEARCHING =>
                                            <span><b>Click Here</b> To Cancel Search</span>

                                        case VisorSearchResultState.COMPLETE =>
                                            <b>Search Finished</b>

                                        case VisorSearchResultState.CANCELED =>
                                            <b>Search Canceled</b>

                                        case _ =>
                                            <b>Search Failed</b>
                                    }

                                case _ =>
                                    <b>Folder</b>
                            }
                        } else
                            <b>File</b>
                    }</html>

                setToolTipText(tip)

                this
            case _ =>
                setIcon(null)
                setToolTipText(null)

                this
        }
    }

    override def toString(data: AnyRef): String = {
        data match {
            case w: VisorFileWrapper[_] => extension(w.src.name)

            case _ => if (data eq null) "n/a" else data.toString
        }
    }
}

/**
 * Companion object that hold several useful constants.
 */
object VisorFsFileTypeIconRenderer {
    /** Search icon. */
    final val SEARCH_ICO = VisorImages.icon16("find")

    /** Search in progress icon. */
    final val SEARCH_STOP_ICO = VisorImages.icon16("find_stop")

    /** Search with OK result icon. */
    final val SEARCH_OK_ICO = VisorImages.icon16("find_ok")

    /** Search with error icon. */
    final val SEARCH_ERROR_ICO = VisorImages.icon16("find_error")
}
