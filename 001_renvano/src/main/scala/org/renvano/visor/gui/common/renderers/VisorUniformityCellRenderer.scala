package org.renvano.visor.gui.common.renderers

import java.awt._
import javax.swing.border._
import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorHeatMap
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}

import VisorTheme._

/**
 * Cell renderer to use for globally unevenly distributed positive numeric values.
 *
 * @param mkValue Function to get value and percentage from the passed user object.
 * @param mkString Function to get string presentation of the value.
 * @param heatMap Heat map.
 */
class VisorUniformityCellRenderer(
    mkValue: (AnyRef, Int) => (Double, Double),
    mkString: (AnyRef) => String,
    heatMap: VisorHeatMap) extends VisorBaseCellRenderer with VisorOddEvenRendered with Icon {
    /** Tooltips for the heat map ranges. */
    val toolTips = HEAT_MAP_TOOLTIPS.iterator

    private def createBorder(c: Color) = BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(0, 0, 0, 5, c),
        TEXT_INSETS_BORDER
    )

    /** Heat map ranges as (lower bound, border, color name, tooltip), highest bound first. */
    private[this] val ranges: Seq[(Int, CompoundBorder, String, String)] = heatMap.colorRanges.map(p =>
        (p._1, createBorder(p._2), HEAT_MAP_COLOR_NAMES(p._2), toolTips.next())).reverse

    assert(ranges.nonEmpty)
    assert(ranges.forall(p => p._1 >= 0 && p._1 <= 100))

    private[this] var sel = false

    private[this] var bar = 0.0

    private[this] var str = ""

    setIcon(this)

    /**
     * Paints the icon.
     *
     * @param c The component we are being painted on.
     * @param g Graphics object - handle to draw the icon.
     * @param x X position to draw the icon.
     * @param y Y position to draw the icon.
     */
    @impl def paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
        val g2 = g.create.asInstanceOf[Graphics2D]

        try {
            VisorTheme.addDefaultRenderingHints(g2)

            val w = getWidth
            val h = getHeight

            val bw = (w * bar).toInt

            if (bw > 0) {
                g2.setColor(GGFS_PROFILER_BAR_COLOR)

                g2.fillRect(1, 1, math.min(bw, w - 7), h - 2)
            }

            val fn1 = getFont
            val fm1 = g2.getFontMetrics(fn1)

            val fn2 = fn1.deriveFont(fn1.getStyle, fn1.getSize - 3)
            val fm2 = g2.getFontMetrics(fn2)

            val sw1 = fm1.stringWidth(str)
            val sw2 = fm2.stringWidth("%")

            val pt = str != "n/a" && str.nonEmpty

            val tx = (w - sw1 - (if (pt) sw2 else 0)) / 2
            val ty = (h - fm1.getHeight) / 2 + fm1.getAscent

            def drawString(color: Color, d: Graphics2D): Unit = {
                d.setColor(color)
                d.setFont(fn1)
                d.drawString(str, tx, ty)

                if (pt) {
                    d.setFont(fn2)
                    d.drawString("%", tx + sw1, ty)
                }
            }

            drawString(PLAF_TABLE_FG_COLOR, g2)

            if (sel) {
                g2.clipRect(bw + 1, 0, w, h)

                // TODO: Hm, not sure this won't work in different LAF.
                drawString(TABLE_SEL_FG_COLOR, g2)
            }
        }
        finally {
            g2.dispose()
        }
    }

    /**
     * Gets the icon width.
     */
    @impl def getIconWidth(): Int = getWidth

    /**
     * Gets the icon height.
     */
    @impl def getIconHeight(): Int = getHeight

    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel)

        if (data != null) {
            val actualCol = tbl.getColumnModel.getColumn(col).getModelIndex

            val (b, v) = mkValue(data, actualCol)

            bar = b

            sel = isSel

            if (v < 0 || v.isNaN || v.isInfinity) {
                set("n/a", null,
                    VisorGuiUtils.xmlElementToString(
                        <html><b>Not Available</b><br/>Value Is Unknown - Not Enough Data</html>
                    ))
            }
            else {
                val range = ranges.find(v.abs >= _._1).getOrElse(ranges.last)

                set(
                    VisorFormat.number(v),
                    range._2,
                    VisorGuiUtils.arrow(VisorGuiUtils.xmlElementToString(
                        <html>
                            Value In <b>{xml.Unparsed(range._3)}</b>
                            Range => <b>{xml.Unparsed(VisorFormat.percent(v, 2, "<font size=-3>%</font>"))}</b> {range._4}
                        </html>
                    ))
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

    private[this] def set(s: String, b: Border, t: String)  {
        str = s
        setBorder(b)
        setToolTipText(t)
    }

    /**
     * Gets text to display in tooltip.
     */
    override def toString(data: AnyRef): String = mkString(data)
}
