package org.renvano.visor.gui.common

import javax.swing.JProgressBar

/**
 * Progress bars visual assembly.
 */
class VisorProgressBar(min: Int = 0, max: Int = 100) extends JProgressBar(min, max) {
    // No-op.
}
