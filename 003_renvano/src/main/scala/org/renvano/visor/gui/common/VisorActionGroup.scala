package org.renvano.visor.gui.common

/**
 * Named group of actions with an optional icon.
 */
case class VisorActionGroup(
    name: String,
    actions: Iterable[VisorAction],
    icon: Option[String] = None
) extends VisorMenuElement
