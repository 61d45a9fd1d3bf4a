/*
 * Shows tooltip text in a line-wrapping styled label capped at 900 px wide. Setting the text hands
 * the markup to the label and blanks the base tooltip text. The preferred size is the label's size
 * plus the tooltip insets, with extra rows estimated when the text runs wider than the cap. When
 * the label is resized, the window or parent holding the tooltip is set to the size computed
 * without that estimate.
 */
package org.renvano.visor.gui.common

import org.renvano.grid.util.GridUtils._
import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.common.VisorToolTip._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import com.jidesoft.swing.{StyledLabel, StyledLabelBuilder}
import java.awt._
import java.awt.event.{ComponentEvent, ComponentAdapter}
import javax.swing._
import javax.swing.border.Border

/**
 * <code>VisorToolTip</code> is implementation of tooltip popup with support of multi line layout.
 * The maximum tooltip's line length is 900 px.
 */
object VisorToolTip {
    /** Maximum tooltip's line length. */
    final val PREFERRED_WIDTH = 900

    /**
     * Internal border for non-Windows systems.
     */
    final val UNIX_BORDER = BorderFactory.createEmptyBorder(0, 3, 0, 0)

    /** Internal border for Windows. */
    final val WIN_BORDER = BorderFactory.createEmptyBorder(0, 2, 0, 2)
}

class VisorToolTip() extends JToolTip {
    /** Renderer used to render tooltip. */
    val lbl = new StyledLabel

    /**
     * @return Internal border depending on operating system.
     */
    private[this] def osInternalBorder = if (isWindows) WIN_BORDER else UNIX_BORDER

    lbl.setBorder(osInternalBorder)
    lbl.setLineWrap(true)
    lbl.setPreferredWidth(PREFERRED_WIDTH)

    VisorMigLayoutHelper(this, "ins 0", "[::" + PREFERRED_WIDTH + "]").
        add(lbl)

    override def setTipText(tipText: String) {
        // Null stays null, and any other text becomes an empty string, so the visible text comes
        // from the label.
        super.setTipText(if (tipText == null) null else "")

        StyledLabelBuilder.setStyledText(lbl, (if (tipText == null) "" else tipText))

        revalidate()
    }

    override def getPreferredSize: Dimension = {
        revalidate()

        calcPreferredSize(true)
    }

    private[this] def calcPreferredSize(recalc: Boolean): Dimension = {
        val dim = lbl.getPreferredSize

        val ins = getInsets

        dim.width += ins.left + ins.right

        if (dim.width > PREFERRED_WIDTH) {
            if (recalc) {
                // Integer division plus one, so a width of 2000 gives 2000/900+1 = 3 rows and the
                // height is tripled; 1800 also gives 3.
                val rowCnt = dim.width / PREFERRED_WIDTH + 1

                dim.height *= rowCnt

                // The frame's bottom inset is added only on the estimating path, and only when it
                // is larger than 1.
                if (VisorGuiManager.frame.getInsets.bottom > 1)
                    dim.height += VisorGuiManager.frame.getInsets.bottom
            }

            // The width is clamped to the cap on both paths.
            dim.width = PREFERRED_WIDTH
        }

        dim.height += ins.top + ins.bottom

        dim
    }

    lbl.addComponentListener(new ComponentAdapter {
        override def componentResized(e: ComponentEvent)  {
            synchronized {
                SwingUtilities.windowForComponent(VisorToolTip.this) match {
                    // Passes false because the label now has its real wrapped height, so no row
                    // estimate is applied.
                    case w: JWindow =>
                        // Set fixed size!!!
                        w.setSize(calcPreferredSize(false))
                        w.revalidate()
                        w.repaint()

                    case _ =>
                        // Set fixed size!!!
                        VisorToolTip.this.getParent.setSize(calcPreferredSize(false))
                }
            }
        }
    })
}
