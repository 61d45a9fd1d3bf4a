package org.renvano.visor.gui.plaf

import java.beans._
import javax.swing.plaf.ComponentUI
import javax.swing.plaf.metal.MetalFileChooserUI
import javax.swing.{Icon, JComponent, JFileChooser}
import org.renvano.grid.util.scala.impl

/**
 * File chooser UI companion.
 */
object VisorFileChooserUI {
    /**
     * Create UI.
     *
     * @param c Component
     * @return UI.
     */
    def createUI(c: JComponent): ComponentUI = {
        new VisorFileChooserUI(c.asInstanceOf[JFileChooser])
    }
}

/**
 * File chooser UI.
 */
final class VisorFileChooserUI(fc0: JFileChooser) extends MetalFileChooserUI(fc0) {
    /**
     * @param fc FileChooser.
     * @return Property change listener to listen for property change events for the JFileChooser.
     */
    override def createPropertyChangeListener(fc: JFileChooser): PropertyChangeListener = {
        // Both the listener and getApproveButton depend on this chooser.
        assert(fc != null)

        // Save default listener from super-call.
        val lsnr = super.createPropertyChangeListener(fc)

        // Decorate default listener.
        new PropertyChangeListener {
            // Last icon seen in an "icon" event; stays null until one arrives.
            @volatile private[this] var ico: Icon = null

            @impl override def propertyChange(evt: PropertyChangeEvent) {
                evt.getPropertyName match {
                    case "icon" =>
                        val newVal = evt.getNewValue

                        // An "icon" event must carry an icon; null is rejected by the assertion.
                        assert(newVal != null)

                        ico = newVal.asInstanceOf[Icon]

                    // Reapplies the remembered icon whenever the approve button text changes;
                    // skipped before any icon is known.
                    case "ApproveButtonTextChangedProperty" if ico != null =>
                        val btn = getApproveButton(fc)

                        if (btn != null)
                            btn.setIcon(ico)

                    case _ =>

                }

                // Every event, handled or not, always reaches the default listener afterwards.
                lsnr.propertyChange(evt)
            }
        }
    }
}
