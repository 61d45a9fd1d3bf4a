/*
 * Search field for the log viewer: it has undo support, Escape clears it, and updateBackground
 * marks whether the text found a match.
 */
package org.renvano.visor.gui.tabs.log

import org.renvano.visor.gui.common.VisorTextField
import org.renvano.visor.gui.VisorGuiUtils
import java.awt.event.{KeyEvent, KeyAdapter}
import java.awt.Color
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Internal search field of the log viewer.
 */
final class VisorSearchTextField extends VisorTextField(20) {
    VisorGuiUtils.addUndoSupport(this)

    addKeyListener(new KeyAdapter {
        override def keyPressed(evt: KeyEvent) {
            // Escape is consumed only when there is text to clear; on an empty field the key is
            // left for other handlers.
            if (evt.getKeyCode == KeyEvent.VK_ESCAPE && getText.size != 0) {
                setText("")
                evt.consume()
            }
        }
    })

    /**
     * Update background color based on whether or not matching text was found.
     *
     * @param noMatch Whether or not matching text was found.
     */
    def updateBackground(noMatch: Boolean) {
        // The matched color is plain white whatever log color scheme is active.
        setBackground(if (noMatch) FILTER_NO_MATCH_BG_COLOR else Color.WHITE)
    }
}
