/*
 * Password field that carries a styled name label and keeps that label's tool tip the same as the
 * field's. The companion apply builds a field with zero columns and sets its initial text, which
 * is empty by default.
 */
package org.renvano.visor.gui.common

import org.apache.ignite.internal.util.scala.impl
import javax.swing._
import scala.xml._

/**
 * Internal decorated password field.
 */
class VisorPasswordField(
    name: String,
    tip: Elem,
    cols: Int = 0) extends JPasswordField(cols) with VisorXmlComponent with VisorNamedComponent {
    assert(name != null)
    assert(tip != null)
    assert(cols >= 0)

    @impl val nameLabel = VisorStyledLabel(name, tip)

    setToolTipHtml(tip)

    override def setToolTipText(t: String) {
        super.setToolTipText(t)

        nameLabel.setToolTipText(t)
    }
}

/**
 * Companion object.
 */
object VisorPasswordField {
    def apply(name: String, tip: Elem, pwd: String = "") = {
        val fld = new VisorPasswordField(name, tip)

        fld.setText(pwd)

        fld
    }
}
