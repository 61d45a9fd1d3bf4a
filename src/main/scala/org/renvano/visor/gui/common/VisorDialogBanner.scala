/*
 * Builds a banner panel on the dialog banner background color: the icon from VisorImages.icon48
 * docked on the left, with two text lines stacked beside it and the first shown bold. Both line
 * labels are kept as fields so updateLine1 and updateLine2 can replace their text after the banner
 * is shown.
 */
package org.renvano.visor.gui.common

import javax.swing._

import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Convenient panel for dialog banners.
 *
 * @param ico Icon file name of the banner.
 * @param line1 Main text line.
 * @param line2 Additional text line.
 */
class VisorDialogBanner(ico: String, line1: String, line2: String) extends JPanel {
    setBackground(VisorTheme.DIALOG_BANNER_COLOR)

    /**
     * The text is wrapped in the styled-label markup "{...:b}" to make it bold; updateLine1
     * applies the same wrapping so updated text keeps that look.
     */
    private[this] val line1Lb = VisorStyledLabel("{" + line1 + ":b}")
    private[this] val line2Lb = VisorStyledLabel(line2)

    // With a bare "wrap" each added component goes on its own row, so the two labels stack; the
    // icon is docked west instead, taking the left edge.
    VisorMigLayoutHelper(this, "ins 10, wrap", "15[]", "[][]").
        add(VisorStyledLabel(VisorImages.icon48(ico)), "west, gapleft 10").
        add(line1Lb).
        add(line2Lb)

    /**
     * Update first banner line.
     *
     * @param txt New main text line, shown in bold.
     */
    def updateLine1(txt: String) {
        line1Lb.setStyledText("{" + txt + ":b}")
    }

    /**
     * Update second banner line.
     *
     * @param txt New additional text line.
     */
    def updateLine2(txt: String) {
        line2Lb.setStyledText(txt)
    }
}
