/*
 * Renders grid UUID cells as one centred, shared styled label that shows the upper-cased short
 * form, with the full UUID in bold in an HTML tooltip. A per-row predicate, true for every row
 * unless one is given, sets the label's enabled state. toString returns the same upper-cased short
 * form.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing._

import org.renvano.grid.lang.utils.GridUuid
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.renderers.VisorRenderer

/**
 * Visor table renderer for grid UUID.
 */
class VisorGridUuid8Renderer(isEnabled: (Int) => Boolean = (_) => true) extends VisorRenderer with VisorOddEvenRendered {
    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
        // For null data the shared label shows n/a as its text and tooltip.
        {
            // Casting null to a reference type gives null instead of throwing, so the checks below
            // can substitute n/a. Data that is not a UUID throws ClassCastException.
            val gid = data.asInstanceOf[GridUuid]
            val shortStr = if (gid == null) "n/a" else gid.shortString.toUpperCase
            val fullStr = if (gid == null) "n/a" else gid.toString

            VisorGridUuid8Renderer.RENDER.setPlainText(shortStr)

            VisorGridUuid8Renderer.RENDER.setToolTipText(
                "<html>Grid UUID &#10159; <b>" + fullStr + "</b></html>")

            // Default is always enabled.
            VisorGridUuid8Renderer.RENDER.setEnabled(isEnabled(row))

            setOddEvenRowBackground(tbl, VisorGridUuid8Renderer.RENDER, row, isSel)
        }

        VisorGridUuid8Renderer.RENDER
    }

    override def toString(data: AnyRef) = {
        data.asInstanceOf[GridUuid].shortString.toUpperCase
    }
}

/**
 * Companion object holding the shared label renderer.
 */
object VisorGridUuid8Renderer {
    private final val RENDER = new VisorStyledLabel()

    RENDER.setHorizontalAlignment(SwingConstants.CENTER)
}
