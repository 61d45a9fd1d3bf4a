package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.{Icon, JTable}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Status state for processing animation.
 */
object VisorAnimationState extends Enumeration {
    type VisorAnimationState = Value
    val PENDING = Value("PENDING")
    val SUCCESS = Value("SUCCESS")
    val FAILED = Value("FAILED")
    val DISABLED = Value("DISABLED")
}

/**
 * State based animated icon label renderer.
 *
 * @param valMk Optional value to state mapping.
 * @param tipPrefix Tooltip prefix.
 * @param tipMk Function that makes tooltip based on cell value and row.
 */
class VisorAnimatedCellRenderer(
    valMk: (AnyRef) => VisorAnimationState.VisorAnimationState = (data: AnyRef) => data.asInstanceOf[VisorAnimationState.Value],
    tipPrefix: String = "Status",
    tipMk: (AnyRef, Int) => String = (data: AnyRef, row: Int) => data.toString
)
    extends VisorBaseAnimatedCellRenderer(VisorTheme.PENDING_IMAGE,
    Some(VisorGuiUtils.xmlElementToString(<html>{tipPrefix} => <b>%s</b></html>))) {
    assert(tipMk != null)

    /** @inheritdoc */
    @impl
    def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            setIcon(icon(data, tbl, row, col))

            setToolTipByTemplate(tipMk(data, row))
        }
        else {
            setIcon(null)
            setToolTipText(null)
        }

        this
    }

    /**
     * Gets icon for the state of a cell.
     *
     * @param status Cell value.
     * @param tbl Table.
     * @param row Row in the table.
     * @param col Column in the table.
     * @return Icon.
     */
    def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon =
        valMk(status) match {
            case VisorAnimationState.PENDING => animatedIcon(tbl, row, col)
            case VisorAnimationState.SUCCESS => regularIcon(row, col, VisorTheme.SUCCESS_ICON)
            case VisorAnimationState.FAILED => regularIcon(row, col, VisorTheme.FAILED_ICON)
            case VisorAnimationState.DISABLED => regularIcon(row, col, VisorTheme.DISABLED_ICON)
        }
}

/**
 * Status icons under the names that the older status renderers use.
 */
object VisorAnimatedCellRenderer {
    /** Success status icon. */
    final val OK_ICO = VisorTheme.SUCCESS_ICON

    /** Failure status icon. */
    final val ERR_ICO = VisorTheme.FAILED_ICON
}
