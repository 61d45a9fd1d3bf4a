package org.renvano.visor.gui.common

import java.awt.Color

/**
 * Colors to support various link states in renderers.
 */
case class VisorLinkColor(fgColor: Color, bgColor: Color, brColor: Color)
