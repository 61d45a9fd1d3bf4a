package org.renvano.visor.gui.tabs

/**
 * Marker trait for tabs without borders.
 */
trait VisorTabbedNoBorders
