package org.renvano.visor.gui

import javax.swing.UIManager
import javax.swing.plaf.metal.MetalLookAndFeel

import com.jidesoft.plaf.LookAndFeelFactory
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Sets up Visor look and feel once, before the first Visor window is built.
 */
object VisorGui {
    /** Whether look and feel is already installed. */
    private[this] var inited = false

    /**
     * Installs Metal look and feel with Visor theme and JIDE extensions.
     * Repeated calls do nothing.
     */
    def init() {
        synchronized {
            if (!inited) {
                MetalLookAndFeel.setCurrentTheme(new VisorTheme)

                UIManager.setLookAndFeel(new MetalLookAndFeel)

                LookAndFeelFactory.installJideExtension()

                inited = true
            }
        }
    }
}
