package org.renvano.visor.gui.common.renderers

import java.awt.Component
import java.util.Comparator
import javax.swing.JTable

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.nodes.VisorNodeOS

/**
 * Cell renderer for OS info given as OS description or as an array of OS description and OS name.
 */
class VisorOSInfoCellRenderer(
    highlight: Int => (Int, Int) = (col: Int) => (-1, -1)
) extends VisorBaseCellRenderer(Some(<html>OS Info => <b>%s</b></html>)) with VisorHighlightSupport with VisorOddEvenRendered {
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            clearStyleRanges()

            val (txt, os) = data match {
                case info: Array[String] => (info(0), info(1))
                case os: VisorNodeOS => (os.name, os.icon)
                case _ => (data.toString, data.toString)
            }

            setString(txt)
            setIcon(VisorImages.osIcon16(os))

            setHighlightRange(this, txt, row, highlight)
        }
        else {
            setString("")
            setIcon(null)
            setToolTipText(null)
        }

        this
    }
    override def toString(data: AnyRef): String = data match {
        case info: Array[String] => info(0)
        case os: VisorNodeOS => os.name
        case _ => data.toString
    }
}

/**
 * Companion object.
 */
object VisorOSInfoCellRenderer {
    /** OS information comparator. */
    final val OS_COMPARATOR: Option[Comparator[_]] = Some(new Comparator[AnyRef] {
        override def compare(a: AnyRef, b: AnyRef): Int = toString(a).compareTo(toString(b))

        private def toString(v: AnyRef) = v match {
            case info: Array[String] => info(0)
            case os: VisorNodeOS => os.name
            case _ => String.valueOf(v)
        }
    })
}
