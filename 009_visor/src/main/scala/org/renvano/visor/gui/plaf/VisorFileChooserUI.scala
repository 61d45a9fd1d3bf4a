/*
 * Adds the chooser's icon to the approve button. A wrapping property listener records each new
 * "icon" value, and on approve-button text changes it puts that icon on the button. Every event
 * still reaches the Metal listener afterwards.
 */
package org.renvano.visor.gui.plaf

import java.beans._
import javax.swing._
import javax.swing.plaf._

import org.renvano.grid.util.scala.impl

import scala.volatile

/**
 * File chooser UI.
 */
object VisorFileChooserUI {
    def createUI(c: JComponent): ComponentUI = new VisorFileChooserUI(c.asInstanceOf[JFileChooser])
}

/**
 * File chooser UI.
 */
final class VisorFileChooserUI private (fc0: JFileChooser) extends plaf.metal.MetalFileChooserUI(fc0) {
    override def createPropertyChangeListener(fc: JFileChooser): PropertyChangeListener = {
        assert(fc != null)

        val lsnr = super.createPropertyChangeListener(fc)

        new PropertyChangeListener() {
            // Stays null until an "icon" event arrives, so text changes before then leave the
            // button icon alone.
            @volatile private var ico: Icon = null

            @impl def propertyChange(evt: PropertyChangeEvent) {
                val propName: String = evt.getPropertyName

                if (propName == "icon") {
                    val newVal: AnyRef = evt.getNewValue

                    assert(newVal != null)

                    ico = newVal.asInstanceOf[Icon]
                }
                else if (ico != null) {
                    if ("ApproveButtonTextChangedProperty" == propName) {
                        // Button can be null.
                        val btn: JButton = getApproveButton(fc)

                        if (btn != null)
                            btn.setIcon(ico)
                    }
                }

                // Forwarding runs for every event, so Metal's own handling is kept after ours.
                lsnr.propertyChange(evt)
            }
        }
    }
}
