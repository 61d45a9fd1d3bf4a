/*
 * A twenty-column text field with undo support that clears itself when Escape is pressed over
 * non-empty text, and whose background callers switch between a no-match color and white.
 */
package org.renvano.visor.gui.tabs.log

import org.renvano.visor.gui.common.VisorTextField
import java.awt.event.{KeyEvent, KeyAdapter}
import java.awt.Color
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * 'Grep' text field.
 */
final class VisorSearchTextField extends VisorTextField(20) {
    VisorGuiUtils.addUndoSupport(this)

    addKeyListener(new KeyAdapter {
        override def keyPressed(evt: KeyEvent) {
            // Clear on escape.
            if (evt.getKeyCode == KeyEvent.VK_ESCAPE && getText.size != 0) {
                setText("")

                // Only a clearing Escape is consumed, so Escape on an empty field stays available
                // to other handlers.
                evt.consume()
            }
        }
    })

    def updateBackground(noMatch: Boolean) {
        if (noMatch)
            setBackground(VisorTheme.FILTER_NO_MATCH_BG_COLOR)
        else
            // A match always resets to plain white, not to any earlier background.
            setBackground(Color.WHITE)
    }
}
