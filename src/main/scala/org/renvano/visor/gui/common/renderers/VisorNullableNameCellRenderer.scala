package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl

import java.awt.Component
import javax.swing.{JTable, SwingConstants}

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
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
    extends VisorBaseCellRenderer(Some(xmlElementToString(tipTemplate)), align) with VisorHighlightSupport {
    import VisorNullableNameCellRenderer.escapeName

    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int
    ): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        val name = toString(data)

        clearStyleRanges()

        setString(name)

        // Add highlight.
        setHighlightRange(this, name, row, r => (highlight(r).start, highlight(r).length))

        this
    }

    override def toString(data: AnyRef) = if (escape) escapeName(data) else if (data == null) "n/a" else data.toString
}

/**
  * Companion object.
  */
object VisorNullableNameCellRenderer extends Serializable {
    /**
     * @param name Name, `null` for the default one.
     * @return Name to show: `<default>` for `null`.
     */
    def escapeName(name: Any): String = if (name == null) "<default>" else name.toString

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
