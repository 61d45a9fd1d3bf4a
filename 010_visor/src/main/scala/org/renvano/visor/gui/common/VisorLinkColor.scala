/*
 * Bundles three AWT colors into one immutable value that compares by content.
 */
package org.renvano.visor.gui.common

import java.awt.Color

case class VisorLinkColor(fgColor: Color, bgColor: Color, brColor: Color)
