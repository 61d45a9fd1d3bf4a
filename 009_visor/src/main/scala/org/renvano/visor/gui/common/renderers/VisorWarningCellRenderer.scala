package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.images.VisorImages

import java.awt.Component

import javax.swing._

/**
 * Renderer for cell values with warning icon.
 */
class VisorWarningCellRenderer (isWarn: (AnyRef) => Boolean = _ => false)
    extends VisorBaseCellRenderer(
        Some(VisorGuiUtils.xmlElementToString(<html>Value => <b>%s</b></html>)),
        0) with VisorOddEvenRendered {
    setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0))

    @impl override def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int
    ): Component = {
        setOddEvenRowBackground(this, row, isSel)

        val value = if (data == null) "n/a" else data.toString

        setIcon(if (isWarn(data)) VisorWarningCellRenderer.WARNING else null)
        setString(value)

        this
    }
}

/**
 * Singleton companion object.
 */
object VisorWarningCellRenderer {
    /** Warning icon. */
    private final val WARNING = VisorImages.icon16("sign_warning")
}
