package org.renvano.visor.gui.common

import javax.swing._

/**
 * ==Overview==
 * Progress bar with default bounds.
 *
 * ==Example==
 * {{{
 *      val pb = new VisorProgressBar()
 *      pb.setValue(50)
 * }}}
 *
 * @param min Min progress bar value.
 * @param max Max progress bar value.
 */
class VisorProgressBar(min: Int = 0, max: Int = 100) extends JProgressBar(min, max)
