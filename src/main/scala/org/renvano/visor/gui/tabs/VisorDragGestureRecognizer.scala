/*
 * Fires drag gestures on request instead of watching the mouse, because registering and
 * unregistering listeners do nothing. Each call to gestured sets the component and the allowed
 * actions, then records the given event. It then reports the gesture to the listener at the
 * event's point.
 */
package org.renvano.visor.gui.tabs

import java.awt.dnd.{DnDConstants, DragGestureListener, DragGestureRecognizer, DragSource}
import java.awt.event.{MouseEvent => JMouseEvent}

import javax.swing.JComponent

/**
 * ****************************************************************************************
 *  Drag gesture recognizer.
 * ****************************************************************************************
 */
class VisorDragGestureRecognizer(dgl: DragGestureListener) extends DragGestureRecognizer(
    DragSource.getDefaultDragSource, null, DnDConstants.ACTION_NONE, dgl) {
    /**
     * Fires a drag gesture for the given mouse event on the component.
     */
    def gestured(c: JComponent, e: JMouseEvent, srcActs: Int, act: Int) {
        // The component and actions are reset on every call, so one instance can serve any pane.
        setComponent(c)
        setSourceActions(srcActs)

        appendEvent(e)

        // The gesture point is the mouse event's position in the component's coordinates.
        fireDragGestureRecognized(act, e.getPoint)
    }

    /**
     * {@inheritDoc}
     */
    protected def registerListeners() {
        // No-op.
    }

    /**
     * {@inheritDoc}
     */
    protected def unregisterListeners() {
        // No-op.
    }
}
