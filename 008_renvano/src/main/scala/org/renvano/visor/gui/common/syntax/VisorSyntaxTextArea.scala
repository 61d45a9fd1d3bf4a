/*
 * Builds a syntax-highlighting text area whose construction sets the style, anti-aliasing and tab
 * size, and swaps the built-in popup for one from popupActions.
 */
package org.renvano.visor.gui.common.syntax

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorAction, VisorPopupMenuEnabled}

class VisorSyntaxTextArea(
    syntax: String,
    acts: Seq[VisorAction] = Seq.empty
) extends RSyntaxTextArea with VisorPopupMenuEnabled {
    {
        setSyntaxEditingStyle(syntax)
        setAntiAliasingEnabled(true)
        setTabSize(4)

        // Disable the default popup menu, own popup is used instead.
        setPopupMenu(null)

        // Add popup listener.
        addPopup()
    }

    /**
     * Caller actions come first, followed by a single null entry only when there are any; with no
     * caller actions the menu gets just the standard text actions.
     */
    override def popupActions =
        (if (acts.nonEmpty) acts ++ Seq(null) else Seq.empty) ++ standardTextComponentActions(this)
}
