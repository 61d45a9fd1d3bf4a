package org.renvano.visor.gui.common

/**
 * Action group. This is a logical entity that is rendered as
 * the drop-down menu in the toolbar and as a group of menu elements
 * in the main menu bar.
 */
case class VisorActionGroup(name: String, actions: Iterable[VisorAction], icon: Option[String] = None)
    extends VisorMenuElement
