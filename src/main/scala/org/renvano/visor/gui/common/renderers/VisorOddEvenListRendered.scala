/*
 * Colors a list or combo-box renderer component from theme colors, choosing selection colors when
 * selected; the colors depend only on the selection flag, not on the row position.
 */
package org.renvano.visor.gui.common.renderers

import javax.swing.JComponent

import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Odd greed lines cell renderer.
 */
trait VisorOddEvenListRendered {
    /**
     *
     * @param render Render.
     * @param isSel Selection flag.
     */
    def setOddEvenRowBackground(render: JComponent, isSel: Boolean) = {
        // Without opacity Swing skips painting the background set below.
        render.setOpaque(true)

        render.setBackground(
            if (isSel)
                VisorTheme.COMBO_BOX_SEL_BG_COLOR
            else
                VisorTheme.PLAF_COMBO_BOX_BG_COLOR
        )

        render.setForeground(
            if (isSel)
                VisorTheme.COMBO_BOX_SEL_FG_COLOR
            else
                VisorTheme.PLAF_COMBO_BOX_FG_COLOR
        )
    }
}
