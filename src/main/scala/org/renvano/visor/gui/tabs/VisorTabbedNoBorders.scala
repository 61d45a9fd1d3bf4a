package org.renvano.visor.gui.tabs

/**
 * Tabbed pane without left/right/bottom borders.
 */
trait VisorTabbedNoBorders
