package org.renvano.visor.gui.common

import javax.swing.JProgressBar

/**
 * Progress bar.
 */
class VisorProgressBar(min: Int = 0, max: Int = 100) extends JProgressBar(min, max)
