package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl

import javax.swing._
import java.awt._

/**
 * Icon cell renderer.
 *
 * @param tipTemplate Template for tooltip.
 * @param iconMk Icon factory closure.
 * @param tipMk Tooltip factory closure.
 * @param toStrMk To string conversion factory closure.
 */
class VisorIconCellRenderer(tipTemplate: String, iconMk: (Any) => Icon, tipMk: (Any) => String,
    toStrMk: (Any) => String)
    extends VisorBaseCellRenderer {
    // The template is set once at construction and shared by every cell; tipMk only supplies the
    // per-cell text.
    setToolTipTemplate(tipTemplate)

    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int
    ): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            setIcon(iconMk(data))

            setToolTipByTemplate(tipMk(data))
        }
        else {
            setIcon(null)
            setToolTipText(null)
        }

        this
    }

    /**
     * Null never reaches toStrMk; it becomes "n/a".
     */
    override def toString(data: AnyRef) = if (data == null) "n/a" else toStrMk(data)
}
