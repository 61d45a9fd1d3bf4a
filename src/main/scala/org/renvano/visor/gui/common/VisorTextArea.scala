/*
 * Text area that keeps its selection highlight painted at all times, using a caret that turns
 * every request to hide the selection into showing it and, while the area is read-only, never moves
 * on document updates.
 * setPopup attaches a mouse listener that builds a context menu from the caller's items plus
 * either editable or read-only text actions.
 */
package org.renvano.visor.gui.common

import java.awt.event.{MouseEvent, MouseAdapter}
import javax.swing.JPopupMenu
import javax.swing.text.DefaultCaret
import org.renvano.visor.gui.VisorGuiUtils

/**
 * Text area with text being highlighted all the time.
 */
class VisorTextArea(rows: Int, cols: Int) extends javax.swing.JTextArea(rows, cols) with VisorTextComponent {
    def this() = this(0, 0)

    private[this] val caret = new DefaultCaret {
        {
            // NEVER_UPDATE keeps setText and other document changes on a read-only area from moving
            // the caret or scrolling the view.
            setUpdatePolicy(javax.swing.text.DefaultCaret.NEVER_UPDATE)
        }

        // An editable area's caret follows the text typed on the event thread, so keys land in order.
        override def getUpdatePolicy =
            if (getComponent.isEditable) DefaultCaret.UPDATE_WHEN_ON_EDT else super.getUpdatePolicy

        override def setSelectionVisible(vis: Boolean) {
            super.setSelectionVisible(true)
        }

        def paintSelectionFirst() {
            super.setSelectionVisible(false)
            super.setSelectionVisible(true)
        }
    }

    setCaret(caret)

    /**
     * menuItems is by-name, so it is evaluated again each time a popup opens; each call to
     * setPopup adds one more listener.
     */
    def setPopup(menuItems: => Seq[Any] = Seq.empty){
        addMouseListener(new MouseAdapter  {
            private  def showPopup(e: MouseEvent) {
                // Press and release both check for the trigger because platforms differ on which
                // event carries it.
                if (e.isPopupTrigger) {
                    VisorGuiUtils.populatePopup(
                        new JPopupMenu(),
                        menuItems ++ (
                            if (isEditable) VisorGuiUtils.standardTextComponentActions(VisorTextArea.this)
                                else VisorGuiUtils.readOnlyTextComponentActions(VisorTextArea.this)
                        )
                    ).show(e.getComponent, e.getX, e.getY)
                }
                else
                    getCaret.setSelectionVisible(true)
            }

            override def mousePressed(e: MouseEvent) {
                showPopup(e)
            }

            override def mouseReleased(e: MouseEvent) {
                showPopup(e)
            }
        })
    }
    /**
     * Re-arranges paint order to ensure highlight is visible.
     */
    def paintSelectionFirst(){
        caret.paintSelectionFirst()
    }
}

object VisorTextArea {
    def apply(text: String, editable: Boolean = true) = {
        val res = new VisorTextArea
        res.setEditable(editable)
        res.setText(text)
        res
    }
}
