/*
 * Reports Swing component updates made outside the event dispatch thread. Both invalidation and
 * dirty-region requests run a stack check before they reach the standard RepaintManager. Off that
 * thread, the check throws IllegalThreadStateException carrying the caller's stack, except for
 * image-update repaints and direct repaint calls. The last reported component is remembered so the
 * same one is not reported twice in a row.
 */
package org.renvano.visor.gui

import javax.swing.{SwingUtilities, JComponent, RepaintManager}

/**
 * Repaint manager that reports Swing component updates made outside of the event dispatch thread.
 */
object VisorCheckThreadRepaintManager extends RepaintManager {
    /**
     * A weak reference, so remembering a component does not keep it from being garbage collected.
     */
    private var lastComponent: ref.WeakReference[JComponent] = null

    override def addInvalidComponent(component: JComponent) {
        checkThreadViolations(component)

        super.addInvalidComponent(component)
    }

    override def addDirtyRegion(component: JComponent, x: Int, y: Int, w: Int, h: Int) {
        checkThreadViolations(component)

        super.addDirtyRegion(component, x, y, w, h)
    }

    private def checkThreadViolations(c: JComponent) {
        if (!SwingUtilities.isEventDispatchThread) {
            var imageUpdate = false
            var repaint = false
            var fromSwing = false
            var afterRepaint = false

            val stackTrace = Thread.currentThread.getStackTrace

            // Frames run from the innermost outward, and each "repaint" frame resets fromSwing.
            // fromSwing ends true only if a javax.swing frame calls the outermost repaint. For
            // example, JLabel.setText leading to repaint gets reported, while user code calling
            // repaint directly does not.
            for (st <- stackTrace) {
                if (afterRepaint && st.getClassName.startsWith("javax.swing."))
                    fromSwing = true

                if (repaint && "imageUpdate" == st.getMethodName)
                    imageUpdate = true

                if ("repaint" == st.getMethodName) {
                    repaint = true
                    fromSwing = false
                }

                afterRepaint = "repaint" == st.getMethodName
            }

            if (imageUpdate)
            // Repaint caused by an image update is allowed.
                return

            if (repaint && !fromSwing)
            // Repaint not called from within Swing is allowed.
                return

            // get yields an Option, and exists is false once the component has been collected.
            if (lastComponent != null && lastComponent.get.exists(_ == c))
            // Report the same component only once in a row.
                return

            lastComponent = ref.WeakReference(c)

            val e = new IllegalThreadStateException("Event Dispatch Thread Violation Detected.")

            e.setStackTrace(stackTrace)

            throw e
        }
    }
}
