/*
 * A scroll bar's tool tip that follows its value: while the mouse moves over the bar or drags its
 * thumb, the bar's tool tip is the text that getToolTipText makes from the bar's model. Subclasses
 * format tipTemplate with the values they read from the model.
 */
package org.renvano.visor.gui.common

import java.awt.event.{MouseAdapter, MouseEvent}
import javax.swing.{BoundedRangeModel, JScrollBar}

/**
 * Scroll bar tool tip.
 *
 * @param bar Scroll bar to show the tool tip on.
 * @param tipTemplate Tool tip template.
 */
class VisorScrollBarToolTip(bar: JScrollBar, val tipTemplate: String) extends MouseAdapter {
    assert(bar != null)

    bar.addMouseListener(this)
    bar.addMouseMotionListener(this)

    /**
     * @param evt Mouse event.
     * @param mdl Scroll bar model.
     * @return Tool tip text, the template itself unless a subclass formats it.
     */
    def getToolTipText(evt: MouseEvent, mdl: BoundedRangeModel): String = tipTemplate

    override def mouseEntered(e: MouseEvent) {
        update(e)
    }

    override def mouseMoved(e: MouseEvent) {
        update(e)
    }

    override def mouseDragged(e: MouseEvent) {
        update(e)
    }

    /**
     * Sets the bar's tool tip for the model's current value.
     *
     * @param e Mouse event.
     */
    private[this] def update(e: MouseEvent) {
        bar.setToolTipText(getToolTipText(e, bar.getModel))
    }
}
