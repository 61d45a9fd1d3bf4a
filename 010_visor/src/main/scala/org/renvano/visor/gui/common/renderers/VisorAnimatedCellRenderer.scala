package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import java.awt.Component
import javax.swing._
import javax.swing.border._
import org.renvano.visor.gui.images.VisorImages.image
import org.renvano.visor.gui.images.VisorImages.icon16

/**
 * ==Overview==
 * Visor animated cell renderer.
 *
 * ==Usage==
 * {{{
 * val tbl = VisorTable()
 *
 * val col = new TableColumn()
 *
 * col.setCellRenderer(new VisorAnimatedCellRenderer {
 *      def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = ...
 * })
 * }}}
 *
 * @define impl This method have standard implementation.
 *      You would change it only if you understand all aspects of impact.
 */
abstract class VisorAnimatedCellRenderer(
    private[this] val tipMk: (AnyRef) => String = (a: AnyRef) => a.toString,
    private[this] val tipPrefix: (AnyRef) => String = null,
    private[this] val labelMk: (AnyRef) => String = null) extends VisorBaseAnimatedCellRenderer(image("loader.gif")) with VisorOddEvenRendered {
    /**
     * Abstract function which calculates table cell icon based on input value.
     *
     * @param status Value to calculate cell icon for.
     * @param tbl Table.
     * @param row Visual row in the table (row sorter neutral).
     * @param col Visual column in the table (column order and visibility neutral).
     *
     * @return Cell icon.`null` value means that cell will have no icon.
     */
    def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon

    /**
     * Calculates tooltip for input value.
     *
     * @param data Tooltip value.
     * @param tbl Table.
     * @param row Visual row in the table (row sorter neutral).
     * @param col Visual column in the table (column order and visibility neutral).
     *
     * @return Tooltip. `null` value means that cell will have no tooltip.
     */
    def tooltip(data: AnyRef, tbl: JTable, row: Int, col: Int): String =
        "<htmL><b>" + (if (tipPrefix == null) tbl.getColumnModel.getColumn(col).getHeaderValue.toString else tipPrefix(data)) +
            "</b> " + "&#10159;" + " " + tipMk(data) + "</html>"

   /**
     * Returns standard Visor renderer.
     *
     * @return `VisorStyledLabel` instance.
     */
    protected def getRenderer: VisorStyledLabel = VisorAnimatedCellRenderer.RENDER

    /**
     * $impl
     */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        // Every instance shares the single RENDER label, so use it from the Swing event thread
        // only. Properties not set below keep the values from the previously rendered cell.
        val renderer = getRenderer

        // For null data the shared label is cleared of the last cell's icon, text and tooltip.
        if (data != null) {
            val iconInst = icon(data, tbl, row, col)

            // A null icon clears whatever icon the shared label already holds.
            renderer.setIcon(iconInst)

            renderer.setHorizontalAlignment(SwingConstants.CENTER)
            renderer.setBorder(VisorAnimatedCellRenderer.BORDER)
            renderer.setToolTipText(tooltip(data, tbl, row, col))

            // Without labelMk the text is cleared.
            if (labelMk != null)
                renderer.setText(labelMk(data))
            else
                renderer.setText("")

            // Done last, so the odd/even row and selection background applies to the fully
            // configured label.
            setOddEvenRowBackground(renderer, row, isSel)
        }
        else {
            renderer.setIcon(null)
            renderer.setText("")
            renderer.setToolTipText(null)
        }

        renderer
    }
}

/**
 * The constants are shared by all renderers. RENDER is mutated on every call.
 */
object VisorAnimatedCellRenderer {
    /** Standard renderer instance. */
    final val RENDER = new VisorStyledLabel

    /** OK icon. */
    final val OK_ICO = icon16("check.png")

    /** Error icon. */
    final val ERR_ICO = icon16("delete.png")

    /** Disabled icon. */
    final val DISABLED_ICO = icon16("sign_forbidden.png")

    /** Standard border instance. */
    final val BORDER: Border = BorderFactory.createEmptyBorder(0, 5, 0, 5)
}
