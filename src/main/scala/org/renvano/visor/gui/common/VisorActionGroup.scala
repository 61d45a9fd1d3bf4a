package org.renvano.visor.gui.common

/**
 * Action group menu element.
 *
 * @param name Actions group name.
 * @param icon Optional group icon name.
 * @param actions Sequence of actions in the group.
 */
case class VisorActionGroup(
    name: String,
    actions: Iterable[VisorAction],
    icon: Option[String] = None
) extends VisorMenuElement
