package org.renvano.visor.gui.common

import javax.swing.JPanel
import org.renvano.visor.gui.images.VisorImages._
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Panel to show dialog banner.
 */
class VisorDialogBanner(ico: String, line1: String, line2: String, line2Tip: Option[xml.Elem] = None) extends JPanel {
    /** Line1 label. */
    private[this] val line1Lb = VisorStyledLabel("{" + line1 + ":b}")

    /** Line2 label. */
    private[this] val line2Lb = VisorStyledLabel(line2)

    // Set optional tool tip for the second line.
    line2Tip.foreach(line2Lb.setToolTipHtml(_))

    setBackground(VisorTheme.DIALOG_BANNER_COLOR)

    // One grid column with a 15 pixel leading gap and wrap puts each line on its own row; the icon
    // is docked west, outside the grid.
    VisorMigLayoutHelper(this, "ins 10, wrap", "15[]", "[][]")
        .add(VisorStyledLabel(icon48(ico)), "west, gapleft 10")
        .add(line1Lb)
        .add(line2Lb)

    /**
     * Updates formatted static text in the first line.
     *
     * @param txt Text to set. Text is formatted using "Visor Text Formatting" ('''{}''').
     * @see `org.renvano.visor.utils.VisorTextProcessor`
     */
    def updateLine1(txt: String) {
        // Wrapped in bold markup like the constructor, so callers pass plain text.
        line1Lb.setStyledText("{" + txt + ":b}")
    }

    /**
     * Updates formatted static text in the second line.
     * 
     * @param txt Text to set. Text is formatted using "Visor Text Formatting" ('''^^''').
     * @see `org.renvano.visor.utils.VisorTextProcessor`
     */
    def updateLine2(txt: String) {
        // Passed unwrapped, so this line keeps whatever styling the caller gives.
        line2Lb.setStyledText(txt)
    }
}
