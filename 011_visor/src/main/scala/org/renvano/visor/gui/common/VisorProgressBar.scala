/*
 * Swing progress bar whose range defaults to 0 through 100 and adds no behaviour of its own.
 */
package org.renvano.visor.gui.common

import javax.swing.JProgressBar

class VisorProgressBar(min: Int = 0, max: Int = 100) extends JProgressBar(min, max) {
    // No-op.
}
