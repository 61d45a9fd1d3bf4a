package org.renvano.visor.gui.tabs.log

import org.renvano.visor.gui._
import plaf.VisorTheme
import java.awt.Color
import java.awt.event.{KeyEvent, KeyAdapter}
import org.renvano.visor.gui.common.VisorTextField

/**
 * ==Overview==
 * Visor GUI search text field.
 *
 */
final class VisorSearchTextField(tip: String) extends VisorTextField(20) {
    // Requires a non-null tooltip.
    assert(tip != null)

    setToolTipText(tip)

    VisorGuiUtils.addUndoSupport(this)

    // Listen on ESC.
    addKeyListener(new KeyAdapter {
        override def keyPressed(evt: KeyEvent) {
            if (evt.getKeyCode == KeyEvent.VK_ESCAPE) {
                if (getText.size != 0) {
                    setText("")

                    // Consumed only when there was text to clear, so ESC on an already empty field
                    // still reaches other key handlers.
                    evt.consume()
                }
            }
        }
    })

    /**
     * Updates background of this text field. 
     * 
     * @param noMatch `True` if currently there is no match. 
     */
    def updateBackground(noMatch: Boolean) {
        setBackground(if (noMatch) VisorTheme.FILTER_NO_MATCH_BG_COLOR else Color.WHITE)
    }
}
