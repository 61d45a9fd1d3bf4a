package org.renvano.visor.gui.common

/**
 * Action group.
 *
 * @param name Name of this UI element.
 * @param actions List of actions in this group.
 * @param icon Optional icon.
 */
case class VisorActionGroup(
    name: String,
    actions: Iterable[VisorAction],
    icon: Option[String] = None
) extends VisorMenuElement
