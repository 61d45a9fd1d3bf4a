package org.renvano.visor.gui.common.renderers

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import javax.swing.{BorderFactory, JTable, SwingConstants}
import java.awt.Component

/**
 * Renderer for task names.
 */
class VisorTaskNameCellRenderer(highlight: Int => (Int, Int) = _ => -1 -> -1)
    extends VisorBaseCellRenderer(Some(<html>Task Name => <b>%s</b></html>: String), SwingConstants.LEFT)
    with VisorHighlightSupport with VisorOddEvenRendered {
    setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0))

    override def toString(data: AnyRef) = {
        val (taskName, taskClsName) = data.asInstanceOf[(String, String)]

        VisorGuiUtils.taskSimpleName(taskName, taskClsName)
    }

    @impl def getTableCellRendererComponent(tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            val (taskName, taskClsName) = data.asInstanceOf[(String, String)]

            val displayName = VisorGuiUtils.taskSimpleName(taskName, taskClsName)

            clearStyleRanges()

            setString(displayName)

            setHighlightRange(this, displayName, row, highlight)
        }
        else {
            setString("")
            setToolTipText(null)
        }

        this
    }
}
