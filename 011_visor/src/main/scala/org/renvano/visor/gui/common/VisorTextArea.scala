package org.renvano.visor.gui.common

import java.awt.event.{MouseEvent, MouseAdapter}

import javax.swing._
import javax.swing.text.DefaultCaret

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * ==Overview==
 * Visor tailored `JTextArea` adapter.
 */
class VisorTextArea(rows: Int, cols: Int) extends JTextArea(rows, cols) with VisorTextComponent {
    /** Empty constructor. */
    def this() = {
        this(rows = 0, cols = 0)
    }

    /**
     * Sets popup menu for this text area with given menu items.
     *
     * @param menuItems Optional sequence of menu items that will be added at the top of the popup menu.
     */
    def setPopup(menuItems: => Seq[Any] = Seq.empty) {
        // Each call adds another listener, so calling setPopup twice makes every trigger build and
        // show two popups.
        this addMouseListener new MouseAdapter {
            private def showPopup(e: MouseEvent) {
                // Both press and release are checked because platforms differ on which of the two
                // events is the popup trigger.
                if (e.isPopupTrigger)
                    populatePopup(
                        new JPopupMenu(),
                        menuItems ++ (if (isEditable) standardTextComponentActions(VisorTextArea.this)
                            else readOnlyTextComponentActions(VisorTextArea.this))).
                        show(e.getComponent, e.getX, e.getY)
                else
                    getCaret.setSelectionVisible(true)
            }

            override def mousePressed(e: MouseEvent) {
                showPopup(e)
            }

            override def mouseReleased(e: MouseEvent) {
                showPopup(e)
            }
        }
    }

    /** Force caret to always show selection. */
    private[this] val caret = new DefaultCaret {
        // NEVER_UPDATE keeps the caret and view from following programmatic text changes such as
        // appended output.
        setUpdatePolicy(DefaultCaret.NEVER_UPDATE)

        // Requests to hide the selection are ignored, so it stays highlighted when focus leaves
        // the area.
        override def setSelectionVisible(vis: Boolean) = super.setSelectionVisible(true)

        def paintSelectionFirst() {
            // Switching the selection off and on through super removes and re-adds its highlight,
            // which puts it above highlights added since.
            super.setSelectionVisible(false)
            super.setSelectionVisible(true)
        }
    }

    // The caret val is declared above this line, so it is already initialized when installed.
    setCaret(caret)

    /**
     * This method must be called on next line after print in
     * text areas that use selection highlighters. This will
     * force re-paint selection on top of everything else.
     */
    def paintSelectionFirst() {
        caret.paintSelectionFirst()
    }
}

object VisorTextArea {
    /**
     * Creates new text area with given text.
     *
     * @param text Initial text content.
     * @param editable Edit mode for text area.
     */
    def apply(text: String, editable: Boolean = true): VisorTextArea = {
        val res = new VisorTextArea()

        res.setEditable(editable)
        res.setText(text)

        res
    }
}
