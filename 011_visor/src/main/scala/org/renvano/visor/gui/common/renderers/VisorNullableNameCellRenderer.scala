package org.renvano.visor.gui.common.renderers

import org.apache.ignite.internal.util.scala.impl

import java.awt.Component
import javax.swing.{JTable, SwingConstants}

import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.visor.gui.common.table.VisorFilterRange

import scala.xml.Elem

/**
 * Name cell renderer.
  *
  * @param tipTemplate Tip template.
 * @param highlight Function that calculates highlight range.
 * @param align Alignment.
 * @param escape Whether to escape name.
 */
class VisorNullableNameCellRenderer(
    tipTemplate: Elem,
    highlight: /**Row*/Int => VisorFilterRange = _ => VisorFilterRange(-1, -1),
    align: Int = SwingConstants.CENTER,
    escape: Boolean = true)
    extends VisorBaseCellRenderer(Some(tipTemplate), align) with VisorHighlightSupport {
    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int
    ): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        val v = data

        val name = if (!escape) if (v == null) "n/a" else v.toString else escapeName(v)

        clearStyleRanges()

        setString(name)

        // Add highlight.
        setHighlightRange(this, name, row, highlight)

        this
    }

    override def toString(data: AnyRef) = escapeName(data.asInstanceOf[String])
}

/**
  * Companion object.
  */
object VisorNullableNameCellRenderer extends Serializable {
    /** Transformer that escapes name for cache project. */
    def cache(highlight: /**Row*/Int => VisorFilterRange = _ => VisorFilterRange(-1, -1)) = new VisorNullableNameCellRenderer(
        <html>Cache Name => <b>%s</b></html>,
        highlight
    )

    /** Renderer for cache group name, without escaping. */
    def cacheGroup(highlight: /**Row*/Int => VisorFilterRange = _ => VisorFilterRange(-1, -1)) =
        new VisorNullableNameCellRenderer(
            <html>Cache Group Name => <b>%s</b></html>,
            highlight,
            escape = false
        )

    /** Renderer for SQL schema name, without escaping. */
    def sqlSchema(highlight: /**Row*/Int => VisorFilterRange = _ => VisorFilterRange(-1, -1)) =
        new VisorNullableNameCellRenderer(
            <html>SQL Schema Name => <b>%s</b></html>,
            highlight,
            escape = false
        )

    /** Transformer that escapes name for Ignite instance project. */
    def igniteInstanceName(highlight: /**Row*/Int => VisorFilterRange = _ => VisorFilterRange(-1, -1)) = new VisorNullableNameCellRenderer(
        <html>Ignite Instance Name => <b>%s</b></html>,
        highlight
    )
}
