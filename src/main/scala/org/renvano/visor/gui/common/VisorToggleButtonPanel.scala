package org.renvano.visor.gui.common

import java.awt._
import java.awt.event._

import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * UI component to create symmetric master-detail panel. After panels creation
 * button 'Switch' will be used to switch two panels.
 *
 * @param top One of panels to join to master-detail panel.
 * @param bottom Second of panels to join to master-detail panel.
 * @param switchTooltip Tooltip for switch button.
 */
class VisorToggleButtonPanel[T, B](
    top: VisorMasterPanel[T, B] with Component,
    bottom: VisorMasterPanel[B, T] with Component,
    switchTooltip: String) extends VisorMasterDetailPanel[T, B](top, bottom) {
    /** 'Swap' panels button. */
    private[this] val btn = VisorButton(VisorAction("Switch", switchTooltip, "sort_up_down", action = (e: ActionEvent) => {
        switchPanel()
    }))

    /**
     * Layouts components one under another vertically.
     *
     * @param master Panel one.
     * @param detail Panel two.
     */
    override def layoutComponents(master: Component, detail: Component) {
        // Master and detail rows grow; the button row keeps its preferred size, with 15 px gaps.
        VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[fill,grow]15[]15[fill,grow]").
            add(master).
            add(btn, "w pref!").
            add(detail)
    }

    // Runs last so that btn is already set when the overridden layoutComponents adds it. The panel
    // starts with top as master.
    switchPanel()
}
