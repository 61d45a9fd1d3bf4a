package org.renvano.visor.gui.plaf

import javax.swing._
import plaf.ComponentUI
import plaf.metal.MetalFileChooserUI
import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import org.renvano.grid.util.scala.impl

/**
 * Improved file chooser UI. Main difference from standard file chooser is that
 * this chooser pick up and store "Approve" button's icon and restore it every time when
 * file chooser rebuilds it.
 */
final class VisorFileChooserUI(fc0: JFileChooser) extends MetalFileChooserUI(fc0) {
    override def createPropertyChangeListener(fc: JFileChooser): PropertyChangeListener = {
        assert(fc != null)

        val lsnr = super.createPropertyChangeListener(fc)

        // Wraps the standard listener so the last "icon" value is kept and put back on the approve
        // button when its text changes.
        new PropertyChangeListener {
            @volatile var ico: Icon = null

            @impl def propertyChange(e: PropertyChangeEvent) {
                e.getPropertyName match {
                    case "icon" => {
                        val newVal = e.getNewValue

                        // A null icon fails here when assertions are enabled; otherwise the cast
                        // leaves ico null, which turns restoring off.
                        assert(newVal != null)

                        ico = newVal.asInstanceOf[Icon]
                    }

                    case "ApproveButtonTextChangedProperty" =>
                        // Until an "icon" event has been seen, the button is left as the standard
                        // listener sets it.
                        if (ico != null) {
                            val btn = getApproveButton(fc)

                            if (btn != null)
                                btn.setIcon(ico)
                        }

                    case _ =>
                }

                // Every event still reaches the standard listener, so the default chooser
                // behaviour is kept.
                lsnr.propertyChange(e)
            }
        }
    }
}

/**
 * Companion object.
 */
object VisorFileChooserUI {
    /**
     * Creates file chooser UI.
     *
     * @param c JComponent to create UI.
     */
    def createUI(c: JComponent): ComponentUI = new VisorFileChooserUI(c.asInstanceOf[JFileChooser])
}
