/*
 * Panel for the top of a dialog: a 48-pixel icon on the left and two stacked text lines, the first
 * always shown bold.
 */
package org.renvano.visor.gui.common

import javax.swing._
import org.renvano.visor.gui.images.VisorImages._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Dialog banner with an icon and two text lines.
 */
class VisorDialogBanner(ico: String, line1: String, line2: String) extends JPanel {
    /**
     * The text is wrapped in the "{...:b}" bold markup. updateLine1 wraps new text the same way,
     * while line two takes styled text unchanged.
     */
    private val line1Lb = VisorStyledLabel("{" + line1 + ":b}")
    private val line2Lb = VisorStyledLabel(line2)

    /**
     * Updates first (bold) line.
     *
     * @param txt New text.
     */
    def updateLine1(txt: String) {
        line1Lb.setStyledText("{" + txt + ":b}")
    }

    /**
     * Updates second line.
     *
     * @param txt New styled text.
     */
    def updateLine2(txt: String) {
        line2Lb.setStyledText(txt)
    }

    setBackground(VisorTheme.DIALOG_BANNER_COLOR)

    // A single column that wraps after each cell stacks the two lines, and the icon is docked west
    // beside them.
    VisorMigLayoutHelper(this, "ins 10, wrap", "15[]", "[][]").
        add(VisorStyledLabel(icon48(ico)), "west, gapleft 10").
        add(line1Lb).
        add(line2Lb)
}
