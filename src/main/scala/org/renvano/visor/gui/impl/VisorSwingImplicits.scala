/*
 * Swing implicit conversions shared by the GUI. The images object imports it; no conversion is
 * called by the built files yet.
 */
package org.renvano.visor.gui.impl

/**
 * Swing implicits.
 */
object VisorSwingImplicits
