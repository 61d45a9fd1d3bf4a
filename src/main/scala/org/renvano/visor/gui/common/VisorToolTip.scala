/*
 * Tooltip that shows its text in a wrapping StyledLabel, capped at 900 pixels wide and 2000
 * characters. Height is estimated by multiplying the one-line height by the number of rows the
 * text would wrap into. On the label's first resize, a one-shot listener sizes the enclosing
 * tooltip window to that estimate.
 */
package org.renvano.visor.gui.common

import java.awt.event._
import java.awt._
import javax.swing._
import javax.swing.SwingUtilities
import java.lang.String
import org.renvano.grid.util.GridUtils
import com.jidesoft.swing.StyledLabel
import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * ==Overview==
 * Multiline tooltip with reasonable max width.
 */
class VisorToolTip extends JToolTip {
    import VisorToolTip._

    private [this] val lbl = new StyledLabel

    private [this] var resizeNeeded = false

    override def setTipText(tipText: String) {
        // Null becomes empty, and backslashes become an HTML character reference, before
        // truncation.
        val t1 = (if (tipText == null) "" else tipText).replace("\\", "&#92;")
        val tip = if (t1.length > MAX_LEN) t1.substring(0, MAX_LEN) + "..." else t1

        val old = lbl.getText

        firePropertyChange("tiptext", old, tip)

        lbl.setText(tip)

        revalidate()
    }

    override def getPreferredSize(): Dimension = {
        revalidate()

        calcPreferredSize(true)
    }

    /**
     * Measures the label at its natural single-line size, then adds insets; recalc decides whether
     * an over-wide result gets its height scaled for wrapping.
     */
    private[this] def calcPreferredSize(recalc: Boolean): Dimension = {
        lbl.setSize(0, 0)

        val dim = lbl.getPreferredSize

        lbl.setSize(dim)

        val ins = getInsets

        dim.width += ins.left + ins.right

        if (dim.width > MAX_WIDTH) {
            if (recalc) {
                // For example, a width of 2000 with MAX_WIDTH 900 gives 2000/900+1 = 3 rows, which
                // triples the height.
                val rowCnt = dim.width / MAX_WIDTH + 1

                dim.height *= rowCnt

                if (VisorGuiManager.frame.getInsets.bottom > 1)
                    dim.height += VisorGuiManager.frame.getInsets.bottom
            }

            dim.width = MAX_WIDTH
        }

        dim.height += ins.top + ins.bottom

        dim
    }

    // OS-specific inner border of the label.
    private[this] def osInternalBorder =
        if (GridUtils.isWindows) WIN_BORDER else UNIX_BORDER

    lbl.setBorder(osInternalBorder)
    lbl.setLineWrap(true)
    lbl.setPreferredWidth(MAX_WIDTH)

    VisorMigLayoutHelper.apply(this, "ins 0", "[::" + MAX_WIDTH + "]").add(lbl)

    resizeNeeded = true

    // Resize the tooltip window once the label gets its size.
    lbl.addComponentListener(new ComponentAdapter() {
        override def componentResized(e: ComponentEvent) {
            // The flag makes this run only on the first resize after construction.
            if (resizeNeeded) {
                resizeNeeded = false

                SwingUtilities.windowForComponent(VisorToolTip.this) match {
                    // A tooltip in its own JWindow resizes that window to the estimate; otherwise
                    // the parent container is set to its preferred size.
                    case owner: JWindow =>
                        owner.setSize(calcPreferredSize(recalc = true))
                        owner.revalidate()
                        owner.repaint()

                    case _ =>
                        VisorToolTip.this.getParent.setSize(VisorToolTip.this.getParent.getPreferredSize)
                }
            }
        }
    })
}

/**
 * Companion object.
 */
object VisorToolTip {
    final private val MAX_WIDTH = 900
    final private val MAX_LEN = 2000

    final private val UNIX_BORDER = BorderFactory.createEmptyBorder(0, 3, 0, 3)
    final private val WIN_BORDER = BorderFactory.createEmptyBorder(0, 4, 0, 4)
}
