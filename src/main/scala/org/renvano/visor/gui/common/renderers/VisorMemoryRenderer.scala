/*
 * Renders memory sizes in JTable cells through one label shared by every instance, held in the
 * companion object, so each call resets icon, text and tooltip before returning it. A negative
 * size counts as not available and shows either an icon or "n/a" with the configured tooltip.
 * Other sizes are turned into text by toString, which can also show UNLIMITED, and that text is
 * filled into the tooltip template. The apply factory builds an instance from a tooltip template,
 * an alignment and the icon choice.
 */
package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.renderers.VisorRenderer
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import javax.swing._
import java.awt.Component
import javax.swing.SwingConstants._

/**
 * Special renderer for memory size presentation.
 */
class VisorMemoryRenderer(
    notAvailableAsIcon: Boolean = true,
    notAvailableTip: String = "Value Not Available",
    unlimited: Boolean = false,
    unlimitedValue: Long = 0,
    tip: Option[String] = None,
    align: Int = LEFT) extends VisorRenderer with VisorOddEvenRendered {
    // The not-available tip is wrapped in HTML tags as it stands, so it must be given.
    assert(notAvailableTip != null)

    /**
     * Creates HTML with detailed tooltip.
     *
     * @param t Value string to attach tooltip to.
     * @return Tooltip format (or default one) applied to the given string.
     */
    private def makeTip(t: String): String = VisorGuiUtils.arrow(
        tip.getOrElse("<html><b>Memory</b> => %s</html>").format(t)
    )

    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
        // The label is shared across cells, so a null value must clear what the previous cell left
        // on it.
        if (data == null) {
            // Renderer is cleared for empty values.
            VisorMemoryRenderer.RENDERER.setPlainText("")
            VisorMemoryRenderer.RENDERER.setIcon(null)
            VisorMemoryRenderer.RENDERER.setToolTipText(null)

            setOddEvenRowBackground(tbl, VisorMemoryRenderer.RENDERER, row, isSel)

            VisorMemoryRenderer.RENDERER
        }
        else {
            // Any non-null value must be a Number, or this cast throws ClassCastException.
            val size = data.asInstanceOf[Number].longValue()

            VisorMemoryRenderer.RENDERER.setIcon(null)
            VisorMemoryRenderer.RENDERER.setHorizontalAlignment(align)

            if (size < 0) {
                if (notAvailableAsIcon) {
                    VisorMemoryRenderer.RENDERER.setPlainText("")
                    VisorMemoryRenderer.RENDERER.setIcon(VisorMemoryRenderer.NA_ICON)
                }
                else
                    VisorMemoryRenderer.RENDERER.setPlainText("n/a")

                VisorMemoryRenderer.RENDERER.setToolTipText("<html>" + notAvailableTip + "</html>")
            }
            else {
                // The text comes from toString, so the UNLIMITED rule applies to both the cell and
                // its tooltip.
                val v = toString(data)

                VisorMemoryRenderer.RENDERER.setPlainText(v)
                VisorMemoryRenderer.RENDERER.setToolTipText(makeTip(v))
            }

            setOddEvenRowBackground(tbl, VisorMemoryRenderer.RENDERER, row, isSel)

            VisorMemoryRenderer.RENDERER
        }
    }

    override def toString(data: AnyRef): String = {
        val size = data.asInstanceOf[Number].longValue()

        if (size < 0)
            "n/a"
        else if (unlimited && size == unlimitedValue)
            "UNLIMITED"
        else
            VisorFormat.kbMbGb(size, 1)
    }
}

object VisorMemoryRenderer {
    /** Icon to show N/A value. */
    private val NA_ICON = VisorImages.icon16("navigate_minus")

    /** Renderer. */
    private val RENDERER = new VisorStyledLabel()

    RENDERER.setHorizontalAlignment(LEFT)
    RENDERER.setHorizontalTextPosition(LEFT)
    RENDERER.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5))

    /**
     * Instances built here leave unlimited false, so they never show UNLIMITED.
     */
    def apply(tip: String, align: Int, notAvailableAsIcon: Boolean) =
        new VisorMemoryRenderer(notAvailableAsIcon, tip = Option(tip), align = align)
}
