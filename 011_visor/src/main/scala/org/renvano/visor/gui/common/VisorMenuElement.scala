package org.renvano.visor.gui.common

/**
 * Marker trait for menu elements.
 */
trait VisorMenuElement
