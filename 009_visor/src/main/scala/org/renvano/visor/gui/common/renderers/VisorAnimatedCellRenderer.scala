/*
 * Renders a table cell with a status icon, tooltip and optional label, all through one shared
 * label that every instance reconfigures on each call. Subclasses supply the icon via icon. They
 * can use the animated-icon cache inherited from VisorBaseAnimatedCellRenderer, whose animated
 * image is loader.gif. tooltip builds HTML from a prefix and the tipMk text. The companion object
 * holds the shared label, the stock status icons and the cell border.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.images.VisorImages

/**
 * Visor animated cell renderer. This renderer is applicable for table cells.
 *
 * @param tipMk Function which takes a value as parameter and returns tooltip for that value.
 *              If function is not provided, 'toString()' method will be used.
 * @param tipPrefix Tool tip prefix.
 * @param labelMk Function which calculates cell label.
 */
abstract class VisorAnimatedCellRenderer(
    tipMk: AnyRef ⇒ String = (value: AnyRef) ⇒ value.toString,
    tipPrefix: AnyRef ⇒ String = null,
    labelMk: AnyRef ⇒ String = null
    ) extends VisorBaseAnimatedCellRenderer(VisorImages.image("loader.gif")) with VisorOddEvenRendered {
    
    /**
     * Every cell rendered by any instance returns this same object, so each call must set all of
     * its state before Swing paints it.
     */
    protected def getRenderer = VisorAnimatedCellRenderer.RENDER

    // Renderer component.
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean,
        hasFocus: Boolean, row: Int, col: Int): Component = {
        // Set odd/even row color.
        val renderer = getRenderer

        // The row background is set before the null check, so null cells still get the odd/even
        // colour.
        setOddEvenRowBackground(renderer, row, isSel)

        renderer.setIcon(null)
        renderer.setToolTipText(null)
        renderer.setText("")

        if (data != null) {
            // Model data and view row and column go to the subclass, which can return a cached
            // animated icon or a static one.
            val iconInst = icon(data, tbl, row, col)

            if (iconInst != null)
                renderer.setIcon(iconInst)

            renderer.setHorizontalAlignment(SwingConstants.CENTER)
            renderer.setBorder(VisorAnimatedCellRenderer.BORDER)
            renderer.setToolTipText(tooltip(data, tbl, row, col))

            if (labelMk != null)
                renderer.setText(labelMk(data))
        }

        renderer
    }

    def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon

    /**
      * Gets tool tip for a cell.
      *
      * @param data Renderer data.
      * @param tbl Table.
      * @param row Row in table.
      * @param col Column in table.
      * @return Tool tip for the given data and table cell.
      */
    def tooltip(data: AnyRef, tbl: JTable, row: Int, col: Int): String = {
        // Without tipPrefix, the column header text is the bold prefix. For example, header Status
        // and tipMk giving OK yield <htmL><b>Status</b> &#10159; OK</html>. The header value must
        // be non-null here.
        val tp = if (tipPrefix == null) tbl.getColumnModel.getColumn(col).getHeaderValue.toString else tipPrefix(data)

        "<htmL><b>" + tp + "</b> &#10159; " + tipMk(data) + "</html>"
    }
}

/**
 * The constants are shared by all renderer instances, so changing them affects every table using
 * these renderers.
 */
object VisorAnimatedCellRenderer {
    /** Singleton renderer component for status. */
    final val RENDER = new VisorStyledLabel

    /** Ready status renderer. */
    final val OK_ICO = VisorImages.icon16("check")

    /** Error status renderer. */
    final val ERR_ICO = VisorImages.icon16("delete")

    /** Disconnected status renderer. */
    final val DISABLED_ICO = VisorImages.icon16("sign_forbidden")

    /** */
    final val BORDER = BorderFactory.createEmptyBorder(0, 5, 0, 5)
}
