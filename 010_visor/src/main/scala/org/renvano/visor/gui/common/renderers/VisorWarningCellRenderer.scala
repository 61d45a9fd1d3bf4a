package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorRenderer
import org.renvano.visor.gui.images.VisorImages

/**
 * Renderer which will put warning sign in front of cell if cell value is considered as warning.
 *
 * @param isWarn Function that defines if cell value is warning.
 */
class VisorWarningCellRenderer(isWarn: (AnyRef) => Boolean = (_) => false)
    extends VisorRenderer with VisorOddEvenRendered {

    import VisorWarningCellRenderer._

    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {

        val value = if (data == null) "n/a" else data.toString

        RENDER.setText(value)

        // isWarn receives the raw value, including null, not the "n/a" text.
        if (isWarn(data))
            RENDER.setIcon(WARNING)
        else
            // The label is shared, so the icon must be cleared or a previous warning would stay.
            RENDER.setIcon(null)

        RENDER.setToolTipText("<html>Value &#10159; <b>" + value + "</b></html>")

        setOddEvenRowBackground(RENDER, row, isSel)

        RENDER
    }
}

/**
 * Singleton companion object.
 */
object VisorWarningCellRenderer {
    /** Shared renderer label. */
    private final val RENDER = new JLabel

    /** Warning sign icon. */
    private final val WARNING = VisorImages.icon("sign_warning.png")

    RENDER.setHorizontalAlignment(SwingConstants.CENTER)
    // LEADING puts the warning icon before the text.
    RENDER.setHorizontalTextPosition(SwingConstants.LEADING)
    RENDER.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0))
}
