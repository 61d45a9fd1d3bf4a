package org.renvano.visor.gui.common

/**
 * Marker trait.
 */
trait VisorMenuElement
