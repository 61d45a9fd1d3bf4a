package org.renvano.visor.gui.common.renderers

import org.renvano.visor.gui.VisorFormat

import javax.swing.{JTable, SwingConstants}
import java.awt.Component

import scala.xml.Unparsed

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.grid.util.scala.impl

/**
 * :NOTE: this renderer can work on [[java.lang.Long]] values only.
 */
class VisorTimeRangeCellRenderer(tipPrefix: String = "", align: Int = SwingConstants.CENTER)
    extends VisorBaseCellRenderer(None, align) {
    assert(tipPrefix != null)

    /**
     * @param data Numeric value.
     */
    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            val ms = data.asInstanceOf[Long]

            if (ms < 0) {
                setPlainText("n/a")

                setToolTipText(xmlElementToString(
                    <html>{Unparsed(tipPrefix)}n/a</html>
                ))
            }
            else {
                val t = if (ms < 1000) ms + "ms" else VisorFormat.dhmsSpan(ms)

                setStyledText(t)

                setToolTipText(xmlElementToString(
                    <html>{Unparsed(tipPrefix)}{t}</html>
                ))
            }
        }
        else {
            setPlainText("")
            setToolTipText(null)
        }

        this
    }

    override def toString(data: AnyRef): String = {
        val ms = data.asInstanceOf[Long]

        if (ms < 0) "n/a" else if (ms < 1000) ms + "ms" else VisorFormat.dhmsSpan(ms)
    }
}
