package org.renvano.visor.gui.common

import java.awt.event.ActionEvent

import javax.swing.text.JTextComponent
import javax.swing.KeyStroke

import org.jetbrains.annotations.Nullable

/**
 * Text action.
 * @param comp Text component for this action.
 * @param name Action name.
 * @param tooltip Optional HTML content for tooltip.
 * @param icon Optional icon path.
 * @param accl Optional accelerator.
 * @param hideActionText Whether or not to hide action text.
 * @param body Action body.
 */
abstract class VisorTextAction[T <: JTextComponent](
    val comp: T,
    @Nullable name: String = null,
    @Nullable tooltip: scala.xml.Elem = null,
    @Nullable icon: String = null,
    @Nullable accl: KeyStroke = null,
    hideActionText: Boolean = false,
    body: (ActionEvent) => Unit)
    extends VisorAction(name, tooltip, icon, accl, hideActionText, body = body) {
    /**
     * Whether or not this action can be applied to text component.
     * @return `true` if action can be applied.
     */
    def active: Boolean

    // The assert fails construction on a null component, after the superclass constructor has
    // already run.
    assert(comp != null)

    // active is called here, during construction and before any subclass body runs, so an
    // implementation must not depend on subclass fields.
    setEnabled(active)
}
