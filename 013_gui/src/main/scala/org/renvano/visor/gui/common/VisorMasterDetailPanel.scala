package org.renvano.visor.gui.common

import java.awt._

/**
 * UI component to create symmetric master-detail panel.
 * Any of panels can role both master and detail.
 *
 * @param top One of panels to join to master-detail panel.
 * @param bottom Second of panels to join to master-detail panel.
 */
class VisorMasterDetailPanel[T, B](
    var top: VisorMasterPanel[T, B] with Component,
    var bottom: VisorMasterPanel[B, T] with Component
) extends VisorPanel {
    // A missing panel fails here, before either one is wired to the other.
    assert(top != null)
    assert(bottom != null)

    @volatile private[this] var toggle = false

    // Panels related to each other.
    top.addRelated(bottom)
    bottom.addRelated(top)

    /**
     * Layouts components one under another vertically.
     *
     * @param master Panel one.
     * @param detail Panel two.
     */
    protected def layoutComponents(master: Component, detail: Component) {
        setLayout(new BorderLayout())

        add(master, BorderLayout.NORTH)
        add(detail, BorderLayout.SOUTH)
    }

    /**
     * Switches master panel to detail and detail to master.
     */
    protected def switchPanel() {
        // The first call flips false to true, so top is laid out as master.
        toggle = !toggle

        // Old children and constraints are cleared so the new layout starts from an empty
        // container.
        removeAll()

        top.switch()
        bottom.switch()

        if (toggle) {
            layoutComponents(top, bottom)

            // Only the master feeds the detail, so events flow one way.
            top.addDetail(bottom)
            bottom.removeDetail(top)
        }
        else {
            layoutComponents(bottom, top)

            bottom.addDetail(top)
            top.removeDetail(bottom)
        }

        // Container children changed, so layout and painting must be redone.
        revalidate()
        repaint()
    }
}
