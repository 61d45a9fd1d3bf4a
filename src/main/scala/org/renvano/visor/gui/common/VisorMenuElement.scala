package org.renvano.visor.gui.common

/**
 * Menu element.
 */
trait VisorMenuElement
