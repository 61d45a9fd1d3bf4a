package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl

import java.awt._
import javax.swing._
import javax.swing.border._

import scala.xml.Unparsed

import org.renvano.visor.gui.common.VisorHeatMap
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.VisorGuiUtils

/**
 * Renderer to show some `uniformity` metrics in tables. In addition to [[VisorBaseCellRenderer]]
 * functionality this renderer also shows dynamic bar indicator.
 *
 * @param mkVal Value and bar calculation closure.
 * @param mkStr String representation closure.
 * @param heatMap Heat map specification.
 */
class VisorUniformityCellRenderer(
    mkVal: (AnyRef, Int) => (Double, Double),
    mkStr: (AnyRef) => String,
    heatMap: VisorHeatMap
) extends VisorBaseCellRenderer with VisorOddEvenRendered with Icon {
    val toolTips = VisorTheme.HEAT_MAP_TOOLTIPS.iterator

    private[this] val ranges = heatMap.colorRanges.map((p) => {
        (p._1, createBorder(p._2), VisorTheme.HEAT_MAP_COLOR_NAMES(p._2), toolTips.next())
    }).reverse

    assert(ranges.nonEmpty)
    assert(ranges.forall(p => p._1 >= 0 && p._1 <= 100))

    private[this] var sel: Boolean = false

    private[this] var bar: Double = 0.0

    private[this] var str: String = ""

    private[this] var active: Boolean = false

    // Enable renderer.
    setIcon(this)

    /**
     * Set's text and corresponding tool tip.
     *
     * @param s Text to set.
     * @param b Border to use.
     * @param t Tool tip to set.
     */
    private[this] def set(s: String, b: Border, t: String) {
        str = s

        setBorder(b)
        setToolTipText(t)
    }

    /**
     * Creates border with colored right side.
     *
     * @param c Border color.
     */
    private def createBorder(c: Color): CompoundBorder =
        BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 0, 5, c),
            VisorTheme.TEXT_INSETS_BORDER
        )

    /**
     * @param c This icon is never painted out of renderer.
     * @param g This icon is never painted out of renderer.
     * @param x This icon is never painted out of renderer.
     * @param y This icon is never painted out of renderer.
     */
    @impl def paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
        val g2 = g.create().asInstanceOf[Graphics2D]

        try {
            VisorTheme.addDefaultRenderingHints(g2)

            val w = getWidth
            val h = getHeight

            val bw = (w * bar).toInt

            if (bw > 0) {
                g2.setColor(VisorTheme.GGFS_PROFILER_BAR_COLOR)
                g2.fillRect(1, 1, math.min(bw, w - 7), h - 2)
            }

            val fn1 = getFont
            val fm1 = g2.getFontMetrics(fn1)

            val fn2 = fn1.deriveFont(fn1.getStyle, fn1.getSize - 3)
            val fm2 = g2.getFontMetrics(fn2)

            val sw1 = fm1.stringWidth(str)
            val sw2 = fm2.stringWidth("%")

            val pt = str != "n/a" && str.nonEmpty

            val x = (w - sw1 - (if (pt) sw2 else 0)) / 2
            val y = (h - fm1.getHeight) / 2 + fm1.getAscent

            def drawString(c: Color) {
                g2.setColor(c)
                g2.setFont(fn1)
                g2.drawString(str, x, y)

                if (pt) {
                    g2.setFont(fn2)
                    g2.drawString("%", x + sw1, y)
                }
            }

            drawString(VisorTheme.PLAF_TABLE_FG_COLOR)

            if (sel) {
                g2.clipRect(bw + 1, 0, w, h)
                drawString(
                    if (sel)
                        if (active) VisorTheme.TABLE_SEL_FG_COLOR else VisorTheme.TABLE_SEL_FG_INACTIVE_COLOR
                    else
                        VisorTheme.PLAF_TABLE_FG_COLOR
                )
            }
        }
        finally {
            g2.dispose()
        }
    }

    /**
     * @return Width this icon is never painted out of renderer.
     */
    @impl def getIconWidth(): Int = getWidth

    /**
     * @return Height this icon is never painted out of renderer.
     */
    @impl def getIconHeight(): Int = getHeight

    /**
     * This method is called each time cell renderer is placed inside JTable's cell (or it's mock).
     */
    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
        active = setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            val actualCol = tbl.getColumnModel.getColumn(col).getModelIndex

            val (b, v) = mkVal(data, actualCol)

            bar = b
            sel = isSel

            if (v < 0 || v.isNaN || v.isInfinity)
                set("n/a", null,
                    VisorGuiUtils.xmlElementToString(
                        <html><b>Not Available</b><br/>Value Is Unknown - Not Enough Data</html>
                    )
                )
            else {
                val range = ranges.find(x => math.abs(v) >= x._1).getOrElse(ranges.last)

                val s = VisorFormat.number(v)

                val border = range._2

                set(s, border,
                    VisorGuiUtils.arrow(
                        VisorGuiUtils.xmlElementToString(
                            <html>
                                Value In <b>{Unparsed(range._3)}</b>
                                Range => <b>{Unparsed(VisorFormat.percent(v, 2, "<font size=-3>%</font>"))}</b> {range._4}
                            </html>)
                    )
                )
            }
        }
        else {
            bar = 0.0
            sel = isSel

            set("", null, null)
        }

        this
    }

    override def toString(data: AnyRef) = mkStr(data)
}
