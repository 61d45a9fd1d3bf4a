package org.renvano.visor.gui.common

/**
 * Visor group of actions.
 *
 * @param name Menu name.
 * @param actions Actions to add to menu.
 * @param icon Optional menu icon.
 */
case class VisorActionGroup(name: String, actions: Iterable[VisorAction], icon: Option[String] = None) extends VisorMenuElement
