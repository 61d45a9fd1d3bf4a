package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.JTable

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorFormat
import swing.Label

/**
 * Renderer for memory cell in node table.
 */
class VisorMemoryCellRenderer(
    notAvailableAsIcon: Boolean = true,
    notAvailableTip: String = "Value Not Available",
    unlimited: Boolean = false,
    unlimitedValue: Long = 0,
    tip: Option[String] = None,
    align: Int = Label.Alignment.Left.id) extends VisorBaseCellRenderer {

    assert(notAvailableTip != null)

    setHorizontalTextPosition(Label.Alignment.Left.id)

    /**
     * Generates tooltip text.
     *
     * @param t Display value of cell.
     */
    private def makeTip(t: String): String = arrow(tip.getOrElse(
        xmlElementToString(<html><b>Memory</b> => {t}</html>)
    ))

    /** @inheritdoc */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean,
        hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel)

        if (data != null) {
            val size = data.asInstanceOf[Number].longValue()

            setIcon(null)
            setHorizontalAlignment(align)

            if (size < 0) {
                if (notAvailableAsIcon) {
                    setPlainText("")

                    setIcon(VisorTheme.NA_ICON)
                }
                else
                    setPlainText("n/a")

                setToolTipText(xmlElementToString(<html>{notAvailableTip}</html>))
            }
            else {
                val v = toString(data)

                setPlainText(v)
                setToolTipText(makeTip(v))
            }
        }

        this
    }

    /** @inheritdoc */
    override def toString(data: AnyRef): String = {
        val size = data.asInstanceOf[Number].longValue()

        if (size < 0)
            "n/a"
        else if (unlimited && size == unlimitedValue)
            "UNLIMITED"
        else
            VisorFormat.memory(size, 1)
    }
}

/**
 * Companion object.
 */
object VisorMemoryCellRenderer {
    /**
     * @param tip Tooltip text.
     * @param align Label alignment.
     * @param notAvailableAsIcon flag to show n/a as icon
     */
    def apply(tip: String, align: Int, notAvailableAsIcon: Boolean = false) =
        new VisorMemoryCellRenderer(notAvailableAsIcon = notAvailableAsIcon, tip = Option(tip), align = align)
}
